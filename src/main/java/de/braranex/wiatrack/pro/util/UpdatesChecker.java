package de.braranex.wiatrack.pro.util;

import de.braranex.wiatrack.pro.WiatrackApplication;

/**
 * Update information for the tracking screen's "new version" notice. No update source is named
 * for this build (CapTracker overrides fetchUpdatesInfo to fetch nothing), so fetching leaves the
 * application's update info unset.
 */
public class UpdatesChecker {

	/** What is known of the newest version. */
	public static class UpdateInfo {
		public int versionCode;
		public String releaseNotesURL;
	}

	private final WiatrackApplication app;

	public UpdatesChecker(WiatrackApplication app) {
		this.app = app;
	}

	public void fetchUpdateInfo() {
		app.writeToLog("No update source configured; update info stays " + WiatrackApplication.getShortUpdateInfo());
	}
}
