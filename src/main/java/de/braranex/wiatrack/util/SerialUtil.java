/*
 * Creates a lock file once on external storage and resolves its path. getLockFile builds that path
 * from the external storage root and the directory name supplied by WiatrackApplication, creating
 * the directory when needed. writeLockFile calls it and writes the file only when it does not
 * exist yet, so an existing file is never overwritten.
 */
package de.braranex.wiatrack.util;

import android.content.Context;
import android.os.Environment;

import de.braranex.wiatrack.WiatrackApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class to write and locate the lock file on the storage card of the device.
 * 
 */
public class SerialUtil {

	public static final String LOCK_FILE_NAME = ".lock";

	/**
	 * Prefix of each key line in the lock file.
	 */
	public static final String LOCK_LINE = "lock";

	/**
	 * Index of the lock line that holds the creation time; all other lines get filler values.
	 */
	public static final int RELEVANT_INDEX = 7;

	public SerialUtil() {

	}

	/**
	 * Open and write errors are printed and swallowed, so callers get no signal whether the file
	 * exists afterwards.
	 */
	public static void writeLockFile(Context context) {
		File lockFile = getLockFile(context);
		if (!lockFile.exists()) {
			try {
				FileOutputStream fos_lock = new FileOutputStream(lockFile,
						false);

				fos_lock.write("# this is an automatically generated file"
						.getBytes());
				fos_lock.write("\n".getBytes());
				fos_lock
						.write("# don't remove or edit this file, you can damage your installation"
								.getBytes());
				fos_lock.write("\n".getBytes());
				fos_lock.write("\n".getBytes());
				// Writes 32 key lines, lock0= through lock31=, each preceded by a blank line. The
				// line at RELEVANT_INDEX gets the current time; the others get a random value in
				// [0, now).
				for (int i = 0; i < 32; i++) {
					fos_lock.write("\n".getBytes());
					fos_lock.write((LOCK_LINE + i + "=").getBytes());
					if (i == RELEVANT_INDEX) {
						fos_lock.write(("" + System.currentTimeMillis())
								.getBytes());
					} else {
						fos_lock
								.write(("" + (long) (Math.random() * System
										.currentTimeMillis())).getBytes());
					}
					fos_lock.write("\n".getBytes());
				}

				fos_lock.flush();
				fos_lock.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The application context must be a WiatrackApplication, or the cast throws
	 * ClassCastException. The mkdirs result is not checked, and the returned File may not exist
	 * yet.
	 */
	public static File getLockFile(Context context) {
		String fullWiaTrackDirPath = Environment
				.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/"
				+ ((WiatrackApplication) context.getApplicationContext())
						.getServiceFilesDirectory();
		File wiaTrackDir = new File(fullWiaTrackDirPath);
		if (!wiaTrackDir.exists() || !wiaTrackDir.isDirectory()) {
			wiaTrackDir.mkdirs();

		}
		File lockFile = new File(fullWiaTrackDirPath + "/" + LOCK_FILE_NAME);
		return lockFile;
	}

}
