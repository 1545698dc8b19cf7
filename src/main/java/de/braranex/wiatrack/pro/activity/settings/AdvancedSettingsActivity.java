/*
 * Settings screen whose "sendlog" entry zips the log and trace files on a worker thread, then
 * opens an email chooser with the zip attached. sendLog shows a progress spinner, makes sure the
 * handler exists, and starts a thread. The thread picks whichever of the two files exist, zips
 * them to a fixed path and posts one of three result codes. The handler lives on the UI thread and
 * turns each code into the email intent, an error toast with a log entry, or a "cannot compress"
 * toast. The worker dismisses the spinner after posting its result.
 */
package de.braranex.wiatrack.pro.activity.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.util.Compressor;

import java.io.File;
import java.io.IOException;

public class AdvancedSettingsActivity extends PreferenceActivity {

	/**
	 * Result codes carried in Message.what from the zipping thread to logZippedHandler.
	 */
	protected static final int LOG_ZIPPED_SUCCESS = 0;
	protected static final int LOG_ZIPPED_ERROR = -1;
	protected static final int LOG_ZIPPED_IMPOSSIBLE = -2;
	
	/**
	 * Bundle key under which the IOException message travels with a LOG_ZIPPED_ERROR message.
	 */
	protected static final String ERROR_MESSAGE = "ERROR_MESSAGE";
	
	protected WiatrackApplication app = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.advanced);
		addPreferencesFromResource(R.xml.advancedsettings);

		// The cast gives access to the log writer, the service directory and the default email
		// address used below.
		app = (WiatrackApplication)getApplication();
		
		Preference pref = findPreference("sendlog");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener () {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				sendLog();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * One per screen, so its handleMessage refers to the screen that sent the log.
	 */
	private Handler logZippedHandler = null; 

	/**
	 * The handler is created lazily on first use. sendLog runs from a preference click on the main
	 * thread, so the no-argument Handler binds to the main looper, and handleMessage may show
	 * toasts and start activities there.
	 */
	private void initLogZippedHandler () {
		if (logZippedHandler == null) {
			logZippedHandler = new Handler () {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == LOG_ZIPPED_SUCCESS) {
						app.writeToLog("Log zipped. Starting Email...");
						// The zip path is rebuilt from the same formula the worker used, so it
						// points at the file just written.
						startEmailActivity(getZippedLogFileName());
					} else if (msg.what == LOG_ZIPPED_ERROR) {
						// If the exception had no message, the stored value is null and the text
						// ends in "null".
						String errorMsgText = "Error zipping log file: " + msg.getData().getString(AdvancedSettingsActivity.ERROR_MESSAGE);
						Toast.makeText(AdvancedSettingsActivity.this, errorMsgText, Toast.LENGTH_LONG).show();
						app.writeToLog(errorMsgText);
					} else if (msg.what == LOG_ZIPPED_IMPOSSIBLE) {
						Toast.makeText(AdvancedSettingsActivity.this, R.string.compressing_impossible, Toast.LENGTH_LONG).show();
					}
				}
			};
		}
	}
	
	private String getZippedLogFileName () {
		// Builds <external storage root>/<service files directory>/logAndTrace.zip. Each run
		// overwrites this one fixed name.
		String fullWiaTrackDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + app.getServiceFilesDirectory();
		return fullWiaTrackDirPath + "/logAndTrace.zip";
	}

	private boolean sendLog () {
		// The spinner is indeterminate and has no title. It is shown before the thread starts, so
		// it covers the whole zip.
		final ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.compressing_wait), true);
		
		// This must run before the thread starts, so that the field is set and the handler is
		// bound to the UI thread rather than the worker.
		initLogZippedHandler();
	
		Runnable r = new Runnable () {
			@Override
			public void run() {
				String fullWiaTrackDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + app.getServiceFilesDirectory();
				String logFileName = fullWiaTrackDirPath + "/" + WiatrackApplication.LOG_FILE_NAME;
				String traceFileName = fullWiaTrackDirPath + "/" + BackgroundService.HELPER_FILE_NAME;
				
				boolean logExists = new File(logFileName).exists();
				boolean traceExists = new File(traceFileName).exists();
				
				String fileNames[] = null;
				
				// Lists only the files that exist. When both exist, the trace file goes first in
				// the archive list.
				if (logExists && traceExists) {
					fileNames = new String[] {
						traceFileName, logFileName
					};
				} else if (logExists) {
					fileNames = new String[] {
						logFileName
					};
				} else if (traceExists) {
					fileNames = new String[] {
						traceFileName
					};
				} else {
					// log and trace dont exist
					logZippedHandler.sendMessage(logZippedHandler.obtainMessage(LOG_ZIPPED_IMPOSSIBLE));
					
					dialog.dismiss();
					return;
				}
				
				String zipFileName = getZippedLogFileName();
				
				try {
					// An IOException from zipping takes the error path, and its message is
					// forwarded in the Bundle.
					Compressor.zip(fileNames, zipFileName);
					
					logZippedHandler.sendMessage(logZippedHandler.obtainMessage(LOG_ZIPPED_SUCCESS));
				} catch (IOException e) {
					Message msg = logZippedHandler.obtainMessage(LOG_ZIPPED_ERROR);
					Bundle data = new Bundle();
					data.putString(ERROR_MESSAGE, e.getMessage());
					msg.setData(data);
					logZippedHandler.sendMessage(msg);
				} 
				
				dialog.dismiss();
			}
		};
		
		// The zipping runs off the UI thread so that file I/O does not block the screen while the
		// spinner shows.
		new Thread(r).start();
		
		return false;
	}
	
	private void startEmailActivity (String attachmentFileName) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String emailTo[] = new String[] { app.getDefaultEmailAddress() };
		emailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
		
		// A null name sends the mail without an attachment. The only caller shown passes the zip
		// path.
		if (attachmentFileName != null) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + attachmentFileName));
		}
		
		emailIntent.setType("plain/text");
		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.sending_email)));
	}
}
