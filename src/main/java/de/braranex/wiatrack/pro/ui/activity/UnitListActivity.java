package de.braranex.wiatrack.pro.ui.activity;

import android.support.v4.app.FragmentActivity;

/**
 * The unit list screen that the map's menu opens.
 */
public class UnitListActivity extends FragmentActivity {
}
