package de.braranex.wiatrack.pro.activity;

/**
 * The pro build's main menu class, as the application names it.
 */
public class MainMenuActivity extends de.braranex.wiatrack.activity.MainMenuActivity {
}
