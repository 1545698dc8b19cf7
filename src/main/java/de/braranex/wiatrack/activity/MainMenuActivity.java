package de.braranex.wiatrack.activity;

/**
 * Main menu class (abstract)
 */
public abstract class MainMenuActivity extends WiaTrackerActivity {
	
}
