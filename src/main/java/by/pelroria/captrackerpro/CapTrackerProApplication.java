/*
 * Supplies a generic tracking application with this app's fixed defaults through overridden
 * getters: server, port, remote command prefix, service and track directories, activity classes,
 * icons and the tracking service's class name. On creation it runs the base setup and then starts
 * ACRA, which the class annotation configures to show a dialog and report version, device, custom
 * data, stack trace and logcat. Preference setup runs the base version first. Then, on the first
 * start only, it writes a full set of default settings, marks the start as done and rereads the
 * logging flag.
 */
package by.pelroria.captrackerpro;

import android.content.SharedPreferences;

import by.pelroria.captrackerpro.ui.activity.TMActivity;

import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.activity.MainMenuActivity;
import de.braranex.wiatrack.pro.activity.settings.SettingsActivity;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Dialog mode takes its title and text from the two string resources, and reports carry only the
 * fields listed here.
 */
@ReportsCrashes(formKey = "",
		customReportContent = { ReportField.APP_VERSION_CODE,
				ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION,
				ReportField.BRAND, ReportField.PHONE_MODEL,
				ReportField.CUSTOM_DATA, ReportField.STACK_TRACE,
				ReportField.LOGCAT }, mode = ReportingInteractionMode.DIALOG, resDialogText = R.string.crash_dialog_text, resDialogTitle = R.string.crash_dialog_title, mailTo = "support@tracker.example")
public class CapTrackerProApplication extends WiatrackApplication {

	public static final int PORT = 10030;

	public static final String SERVER = "m2m.tracker.example";

	public static final String EMAIL_ADDRESS = "support@tracker.example";

	public static final String CMDPREFIX = "CAPTRACKER";

	public static final String SERVICEFILESDIR = ".captracker";

	public static final String TRACKFILESDIR = "captracker";

	public static final String CAPTRACKER_FIRST_START = "CAPTRACKER_FIRST_START";

	@Override
	public String getServiceFilesDirectory() {
		// Returns the fixed default, so the service files directory does not follow any stored
		// setting.
		return getDefaultServiceFilesDir();
	}

	@Override
	public String getDefaultServiceFilesDir() {
		return SERVICEFILESDIR;
	}

	@Override
	public String getDefaultTrackFilesDir() {
		return TRACKFILESDIR;
	}

	@Override
	public String getRemoteCommandPrefix() {
		return CMDPREFIX;
	}

	@Override
	public String getDefaultServer() {
		return SERVER;
	}

	@Override
	public int getDefaultPort() {
		return PORT;
	}

	@Override
	public String getDefaultEmailAddress() {
		return EMAIL_ADDRESS;
	}

	@Override
	public Class<?> getTrackingActivityClass() {
		return TMActivity.class;
	}

	@Override
	public Class<?> getMainMenuActivityClass() {
		return MainMenuActivity.class;
	}

	@Override
	public Class<?> getSettingsActivityClass() {
		return SettingsActivity.class;
	}

	@Override
	public Class<?> getMessagesActivityClass() {
		// Messages open the same activity as tracking, because its tab set includes a messages
		// tab.
		return TMActivity.class;
	}

	@Override
	public int getPowerOnIcon() {
		return R.drawable.ic_menu_power_on;
	}

	@Override
	public int getPowerOffIcon() {
		return R.drawable.ic_menu_power_off;
	}

	@Override
	public String getServiceFullName() {
		// The service class is named by a string, so moving or renaming it means changing this
		// literal too.
		return "by.pelroria.captrackerpro.service.CapTrackerProTrackingService";
	}

	@Override
	public void fetchUpdatesInfo() {
	}

	@Override
	public void onCreate() {
		// Base setup runs first, and then ACRA.init reads the @ReportsCrashes annotation on this
		// class.
		super.onCreate();

		ACRA.init(this);
	}

	@Override
	protected void initPreferences() {
		super.initPreferences();

		// initialize default settings on first start
		boolean firstStart = preferences.getBoolean(CAPTRACKER_FIRST_START,
				true);
		// An absent flag reads as true, so a fresh install takes this branch once; after the
		// commit, the stored false skips it.
		if (firstStart) {
			// initialize settings
			SharedPreferences.Editor prefsEditor = preferences.edit();

			initializeDefaultSettings(prefsEditor);

			// mark that we already started application once
			prefsEditor.putBoolean(CAPTRACKER_FIRST_START, false);
			// commit writes synchronously, so the defaults and the flag are on disk before the
			// reread below and before this method returns.
			prefsEditor.commit();
			// The base class read WriteLog before these defaults were written.
			writeLog = preferences.getBoolean("WriteLog", false);

		}
	}

	// Only fills the editor; nothing is stored until the caller commits. Numeric settings are
	// stored as strings, so PORT+"" turns 10030 into "10030".
	private void initializeDefaultSettings(SharedPreferences.Editor prefsEditor) {
		/**
		 * Initialize settings with default tracker values
		 */
		prefsEditor.putString("UnitPassword", "");
		prefsEditor.putString("Server", SERVER);
		prefsEditor.putString("Port", PORT+"");
		prefsEditor.putString("LocationProvider", "gps");

		prefsEditor.putString("MeasureEverySeconds", "30");
		prefsEditor.putString("MeasureEveryMeters", "50");
		prefsEditor.putString("MeasureEveryDegrees", "12");

		// send location every minute
		prefsEditor.putString("SendEvery", "60");

		prefsEditor.putBoolean("ResendRecentLocation", true);

		// filter locations
		prefsEditor.putBoolean("FilterLocations", true);
		prefsEditor.putString("MaxSpeed", "250");
		prefsEditor.putString("MaxAccuracy", "20");
		prefsEditor.putString("MinSatellites", "0");
		prefsEditor.putString("MinSpeed", "0");

		prefsEditor.putString("MinSecondsLocationUpdate", "10");
		prefsEditor.putString("MinMetersLocationUpdate", "10");

		prefsEditor.putString("RestartAfterSeconds", "300");
		prefsEditor.putString("ReloadAGPSAfterSeconds", "420");

		prefsEditor.putBoolean("PlaySoundOnMessageReceive", true);

		prefsEditor.putString("ConnectedNavigation", "100");

		prefsEditor.putBoolean("ValidateAutostart", false);

		prefsEditor.putBoolean("Autostart", true);

		prefsEditor.putBoolean("StartOnAppStartUp", true);

		prefsEditor.putBoolean("ShowSOSButton", true);

		prefsEditor.putBoolean("UseStatusParameter", true);
		prefsEditor.putBoolean("UseHodometerParameter", true);
		prefsEditor.putBoolean("UseReasonParameter", true);
		prefsEditor.putBoolean("UseMovementStatusParameter", true);

		prefsEditor.putBoolean("UseBatteryLevelParameter", true);
		prefsEditor.putBoolean("UseMessageNumberParameter", false);

		prefsEditor.putBoolean("RemoteControl", true);

		// Kept as a regular expression: each plus sign is escaped and | separates the allowed
		// alternatives.
		prefsEditor.putString("AllowedNumbers",
				"\\+15550100001|\\+15550100002");

		prefsEditor.putBoolean("SaveTracksToFiles", false);
		prefsEditor.putString("Password", "");

		prefsEditor.putBoolean("SendOldLocations", true);

		// Turns logging on by default, which is why initPreferences rereads WriteLog after
		// committing.
		prefsEditor.putBoolean("WriteLog", true);
		prefsEditor.putBoolean("DeleteLogOnAppStart", true);

		prefsEditor.putBoolean("AccelerometerEnabled", true);

		prefsEditor.putString("AccelerometerThreshold", "12");
		prefsEditor.putString("AccelerometerTimeout", "120");
	}
}
