package de.braranex.wiatrack.bravaro.activity;

/**
 * The settings screen of the Bravaro layer; all it shows comes from the base screen.
 */
public class SettingsActivity extends de.braranex.wiatrack.activity.SettingsActivity {
}
