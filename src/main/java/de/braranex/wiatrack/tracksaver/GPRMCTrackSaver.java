package de.braranex.wiatrack.tracksaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import de.braranex.wiatrack.model.WiaTrackerLocation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Opens a fresh track file under the configured folder but writes no location data; saveLocation
 * only makes sure a file is open.
 */
public class GPRMCTrackSaver {

	public static final int DEFAULT_LINE_WIDTH = 4;
	public static final String DEFAULT_FOLDER_NAME = "Wiatrack";
	public static final String DEFAULT_TRACK_NAME = "Wiatrack";
	public static final String WIATRACK_DIR = "wiatrack";
	public static final String FILENAME_PREFIX = "Track";

	/**
	 * very simple constructor
	 * 
	 * @param ctx
	 *            context to retrieve configuration values - preferences
	 */
	public GPRMCTrackSaver(Context ctx) {
		this.init(ctx);
	}
	
	/**
	 * name of the folder inside the SDCard, where the track files will
	 * be saved
	 */
	private String trackfilesDir = WIATRACK_DIR;
	
	/**
	 * read configuration values
	 * 
	 * @param ctx
	 *            Context
	 */
	public void init(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);

		// Falls back to WIATRACK_DIR when the preference is unset; the value is a folder name
		// relative to external storage, not a full path.
		this.trackfilesDir = settings.getString("TrackFilesDir", WIATRACK_DIR);
	}

	private boolean started = false;

	public boolean isStarted() {
		return started;
	}

	/**
	 * start the track saver - initialize and create a new track file
	 */
	public void start() {
		try {
			if (fos == null) {
				fos = openFile();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// started is set even if opening the file failed, so fos can still be null afterwards.
		this.started = true;
	}

	/**
	 * stop the track saver - just flush the written data and close the file
	 */
	public void stop() {
		try {
			if (fos == null) {
				// Nothing was opened, so there is no file to close.
				this.started = false;
				return;
			}
			fos.flush();
			fos.close();
			// A later start or saveLocation opens a new file.
			fos = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		this.started = false;
	}

	private FileOutputStream fos = null;

	/**
	 * opens the track file if necessary; no location data is written yet
	 * 
	 * @param recentLocation
	 */
	public void saveLocation(WiaTrackerLocation recentLocation) {
		if (started) {
			try {
				if (fos == null) {
					fos = openFile();
				}
				
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private FileOutputStream openFile() throws FileNotFoundException {
		String fullWiaTrackDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + this.trackfilesDir;
		File wiaTrackDir = new File(fullWiaTrackDirPath);
		if (!wiaTrackDir.exists() || !wiaTrackDir.isDirectory()) {
			wiaTrackDir.mkdirs();
		}
		// false means truncate rather than append; getNextFile normally returns a name that does
		// not exist yet.
		return new FileOutputStream(this.getNextFile(fullWiaTrackDirPath), false); // overwrite
	}
	
	private File getNextFile(String fullWiaTrackDirPath) {
		File file = null;
		// Suffixes run 001 to 999 per day. If all 999 exist, the loop ends with the _999 file,
		// which is then overwritten.
		for (int i=1; i<1000; i++) {
			String suffix;
			if (i < 10) {
				suffix = "00" + i;
			} else if (i < 100) {
				suffix = "0" + i;
			} else {
				suffix = "" + i;
			}
			// The date is read again on every pass, so a search that crosses midnight can mix two
			// dates.
			String dateString = DateFormat.format("yyyyMMdd", new Date().getTime()).toString();
			file = new File(fullWiaTrackDirPath + "/" + FILENAME_PREFIX + "_" + dateString + "_" + suffix + ".kml");
			if (!file.exists()) {
				break;
			}
		}
		
		return file;
	}

}
