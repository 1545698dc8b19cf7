package de.braranex.wiatrack.activity;

import android.app.Activity;

public class WiaTrackerActivity extends Activity {

    /** Debug Tag to be used for Log-Entries */
    public static final String DEBUG_TAG = "wiaTrack Log";

}
