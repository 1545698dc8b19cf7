package de.braranex.wiatrack.tracksaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.OnLocationFilteredListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * saves a new location (station) to a file
 */
public class TrackSaver implements OnLocationFilteredListener {

	/**
	 * default line width to be written in google-earth-file
	 */
	public static final int DEFAULT_LINE_WIDTH = 4;

	/**
	 * default folder name to be created in google-earth-file
	 */
	public static final String DEFAULT_FOLDER_NAME = "Wiatrack";

	/**
	 * default track name to be used in google-earth-file
	 */
	public static final String DEFAULT_TRACK_NAME = "Wiatrack";

	/**
	 * prefix of all track filenames
	 */
	public static final String FILENAME_PREFIX = "Track";

	/**
	 * Set in init from the application context; track and folder names and the default directory
	 * come from it.
	 */
	private WiatrackApplication app;
	
	/**
	 * very simple constructor
	 * 
	 * @param ctx
	 *            context to retrieve configuration values - preferences
	 */
	public TrackSaver(Context ctx) {
		this.init(ctx);
	}

	/**
	 * read configuration values
	 * 
	 * @param ctx
	 *            Context
	 */
	public void init(Context ctx) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);

		app = (WiatrackApplication) ctx.getApplicationContext();
		// The default directory comes from the application, so ctx must belong to a
		// WiatrackApplication or the cast above throws ClassCastException.
		this.trackfilesDir = settings.getString("TrackFilesDir", app.getDefaultTrackFilesDir());

	}

	/**
	 * name of the folder inside the SDCard, where the track files will
	 * be saved
	 */
	private String trackfilesDir = null;

	private boolean started = false;

	/**
	 * @return Indicates whether TrackSaver is started or not.
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * start the track saver - initialize and create a new track file
	 */
	public void start() {
		// A call while already started writes a second header into the same open file.
		writeHeader();
		// Without an open track file the saver stays stopped, so the next location tries again.
		this.started = (fos != null);
	}

	/**
	 * stop the track saver - just flush the written data and close the file
	 */
	public void stop() {

		if (started) {
			// The footer is written only after a start, so a stop without a start does not open a
			// file.
			writeFooter();
		}
		this.started = false;
	}

	private FileOutputStream fos = null;

	/**
	 * write the KML header data (XML Pattern) to the created track file
	 */
	private void writeHeader() {
		try {
			// Open file, create file if not exists

			if (fos == null) {
				fos = this.openFile();
			}

			// The header leaves coordinates open; saveLocation appends points and writeFooter
			// closes the tags, so the three must run in this order.
			fos.write("<?xml version='1.0'?>".getBytes());
			fos.write("\r\n<Document xmlns='http://earth.google.com/kml/2.0'>"
					.getBytes());
			fos.write(("\r\n<name>" + this.getTrackName() + "</name>")
					.getBytes());
			fos.write("\r\n<visibility>1</visibility>".getBytes());
			fos.write("\r\n<Folder>".getBytes());
			fos.write(("\r\n<name>" + this.getFolderName() + "</name>")
					.getBytes());
			fos.write("\r\n<visibility>1</visibility>".getBytes());
			fos.write("\r\n<Placemark>".getBytes());
			fos.write(("\r\n<name>Started at "
					+ DateFormat.getDateTimeInstance().format(new Date()) + "</name>")
					.getBytes());
			fos.write("\r\n<Style>".getBytes());
			fos.write("\r\n<LineStyle>".getBytes());
			fos.write(("\r\n<color>" + this.getTrackColor() + "</color>")
					.getBytes());
			fos.write(("\r\n<width>" + this.getLineWidth() + "</width>")
					.getBytes());
			fos.write("\r\n</LineStyle>".getBytes());
			fos.write("\r\n</Style>".getBytes());
			fos.write("\r\n<LineString>".getBytes());
			fos.write("\r\n<coordinates>".getBytes());
			// Flushed at once so a crash before the first location still leaves the header on
			// disk.
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * line width of the track
	 */
	private int getLineWidth() {
		return DEFAULT_LINE_WIDTH;
	}

	/**
	 * folder name (a folder inside Google Earth - group of placemarks!)
	 */
	private String getFolderName() {
		// The folder and track names both use the application's default directory name, not the
		// configured TrackFilesDir.
		return app.getDefaultTrackFilesDir();
	}

	/**
	 * track name
	 */
	private String getTrackName() {
		return app.getDefaultTrackFilesDir();
	}

	/**
	 * track color in Google Earth
	 * 
	 * Colors are encoded in AABBGGRR with the alpha byte first followed by the
	 * blue, green and red values (reverse order from what you would expect!).
	 * So, transparent red (which would be 00FF0000 in AARRGGBB format) is
	 * 000000FF in AABBGGRR format.
	 */
	private String getTrackColor() {

		// In AABBGGRR this is opaque, blue 77, green 00, red 00: a dark blue line.
		return "ff770000";

	}

	/**
	 * write the closing KML tags to the track file and close it
	 */
	private void writeFooter() {
		try {
			// Open file, create file if not exists

			if (fos == null) {
				// If start never opened a file, this opens a new one and writes only closing tags,
				// giving invalid KML.
				fos = this.openFile();
			}

			fos.write("</coordinates>".getBytes());
			fos.write("\r\n</LineString>".getBytes());
			fos.write("\r\n</Placemark>".getBytes());
			fos.write("\r\n</Folder>".getBytes());
			fos.write("\r\n</Document>".getBytes());
			fos.flush();
			fos.close();
			// A restart opens a new track file.
			fos = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * write the "real" data to the track file - that means coordinates
	 * (longitude, latitude, altitude)
	 * 
	 * @param recentLocation
	 */
	public void saveLocation(WiaTrackerLocation recentLocation) {

		// Locations are dropped until start runs; onLocationFiltered does that on demand.
		if (started) {
			try {
				// Open file, create file if not exists

				if (fos == null) {
					fos = this.openFile();
				}

				// longitude,latitude,altitude
				fos.write(("" + recentLocation.getLongitude()).getBytes());
				// Each point is written as "lon,lat,alt " with a trailing space, the separator KML
				// uses between tuples.
				fos.write(("," + recentLocation.getLatitude()).getBytes());
				fos.write(("," + recentLocation.getAltitude()).getBytes());

				fos.write(" ".getBytes());

				// Flushed after every point so the track survives if the process is killed before
				// stop.
				fos.flush();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * opens a new track file to be written
	 * 
	 * @return opened track file, ready to be accessed by write operations
	 * @throws FileNotFoundException
	 *             if the track file cannot be created
	 */
	private FileOutputStream openFile() throws FileNotFoundException {

		String fullWiaTrackDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + this.trackfilesDir;
		File wiaTrackDir = new File(fullWiaTrackDirPath);
		if (!wiaTrackDir.exists() || !wiaTrackDir.isDirectory()) {
			wiaTrackDir.mkdirs();
		}
		return new FileOutputStream(this.getNextFile(fullWiaTrackDirPath), false); // overwrite

	}
	
	private File getNextFile(String fullWiaTrackDirPath) {
		File file = null;
		// Suffixes run 001 to 999 per day. If all 999 exist, the last candidate is returned and
		// later truncated by openFile.
		for (int i=1; i<1000; i++) {
			String suffix;
			if (i < 10) {
				suffix = "00" + i;
			} else if (i < 100) {
				suffix = "0" + i;
			} else {
				suffix = "" + i;
			}
			String dateString = android.text.format.DateFormat.format("yyyyMMdd", new Date().getTime()).toString();
			file = new File(fullWiaTrackDirPath + "/" + FILENAME_PREFIX + "_" + dateString + "_" + suffix + ".kml");
			if (!file.exists()) {
				break;
			}
		}
		
		return file;
	}

	/**
	 * Starts lazily on the first filtered location, so a file is created only once tracking
	 * produces data.
	 */
	@Override
	public void onLocationFiltered(WiaTrackerLocation location) {
		if (!this.isStarted()) {
			this.start();
		}
		this.saveLocation(location);
	}

}
