package de.braranex.wiatrack.bravaro.activity;

import android.app.Activity;

/**
 * The history screen that the messages screens' menus point to.
 */
public class HistoryActivity extends Activity {
}
