/*
 * Shows the about screen by setting its title and inflating the about layout, with everything else
 * inherited from WiaTrackerActivity.
 */
package de.braranex.wiatrack.activity;

import android.os.Bundle;

import de.braranex.wiatrack.R;

public class AboutActivity extends WiaTrackerActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.about_wiatrack_title);
		setContentView(R.layout.about);
	}
	
}
