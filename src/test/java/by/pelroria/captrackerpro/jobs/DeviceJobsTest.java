package by.pelroria.captrackerpro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import by.pelroria.captrackerpro.R;
import by.pelroria.captrackerpro.host.ServerTest;
import by.pelroria.captrackerpro.ui.activity.TMActivity;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.pro.activity.AboutActivity;
import de.braranex.wiatrack.pro.activity.HelpActivity;
import de.braranex.wiatrack.receiver.KeepAliveReceiver;
import de.braranex.wiatrack.util.SerialUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends ServerTest {

	private Map<Integer, ShadowAlarmManager.ScheduledAlarm> keepAliveAlarms() {
		Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<Integer, ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : phone.alarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (KeepAliveReceiver.class.getName().equals(intent.getComponent().getClassName())) {
				alarms.put(intent.getIntExtra(KeepAliveReceiver.ALARM_TYPE, -1), alarm);
			}
		}
		return alarms;
	}

	@Test
	public void keepAliveAlarmsReloadAgpsAndRestartTracking() {
		phone.launch();
		phone.gpsFix(52.52, 13.405, 5f, System.currentTimeMillis());
		Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms = keepAliveAlarms();
		assertEquals(2, alarms.size());
		long now = System.currentTimeMillis();
		assertEquals(now + 300000, alarms.get(0).getTriggerAtMs(), 5000);
		assertEquals(now + 420000, alarms.get(1).getTriggerAtMs(), 5000);

		phone.fire(alarms.get(1));
		assertTrue(phone.isServiceRunning());
		phone.fire(alarms.get(0));
		assertTrue(phone.runUntil(server.printed("Client disconnected"), 10000));
		assertTrue(phone.runUntil(phone::isServiceRunning, 5000));
		assertTrue(phone.runUntil(() -> server.printed().split("#L#").length == 3, 10000));
	}

	@Test
	public void accelerometerPausesAndResumesLocating() {
		phone.launch();
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("AccelerometerTimeout", "45").commit();
		phone.gpsFix(52.52, 13.405, 5f, System.currentTimeMillis());
		WiatrackApplication app = (WiatrackApplication) phone.app;
		// shaken at 0, 20 and 40 s, still at 48 s: moved within the timeout
		phone.accelerometer(true);
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
			phone.accelerometer(true);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		phone.accelerometer(false);
		assertFalse(app.getLocationListener().isPaused());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		phone.accelerometer(false);
		assertTrue(app.getLocationListener().isPaused());
		phone.accelerometer(true);
		assertFalse(app.getLocationListener().isPaused());
	}

	@Test
	public void tracksAreSavedAsKmlFiles() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("SaveTracksToFiles", true).commit();
		phone.launch();
		long now = System.currentTimeMillis();
		phone.gpsFix(52.52, 13.405, 5f, now - 120000);
		phone.gpsFix(52.53, 13.405, 5f, now - 60000);
		File[] tracks = new File(Environment.getExternalStorageDirectory(), "captracker").listFiles();
		assertEquals(1, tracks.length);
		assertTrue(tracks[0].getName(), tracks[0].getName().matches("Track_\\d{8}_001\\.kml"));
		String kml = new String(Files.readAllBytes(tracks[0].toPath()));
		assertTrue(kml, kml.matches("(?s).*<coordinates>13.405,52.52,0.0 (.* )?13.405,52.53,0.0 .*"));

		// switched off while tracking: the stop still closes the file
		WiatrackApplication app = (WiatrackApplication) phone.app;
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("SaveTracksToFiles", false).commit();
		app.stopService();
		phone.run();
		assertFalse(phone.isServiceRunning());
		assertTrue(new String(Files.readAllBytes(tracks[0].toPath())).endsWith("</Document>"));

		// switched on while tracking: the stop works
		app.startService();
		assertTrue(phone.runUntil(phone::isServiceRunning, 5000));
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("SaveTracksToFiles", true).commit();
		app.stopService();
		phone.run();
		assertFalse(phone.isServiceRunning());
	}

	@Test
	public void helpAndAboutShowTheirPages() {
		TMActivity tracking = phone.launch();
		shadowOf(tracking).clickMenuItem(R.id.help_menu_item);
		HelpActivity help = phone.open(shadowOf(tracking).getNextStartedActivity());
		WebView page = (WebView) help.findViewById(R.id.webview1);
		assertEquals("file:///android_asset/en/help.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

		shadowOf(tracking).clickMenuItem(R.id.about_menu_item);
		AboutActivity about = phone.open(shadowOf(tracking).getNextStartedActivity());
		assertEquals("file:///android_asset/en/about.html",
				shadowOf((WebView) about.findViewById(R.id.webview1)).getLastLoadedUrl());
	}

	@Test
	public void anExpiredTrialRefusesToStart() throws Exception {
		TMActivity tracking = phone.launch();
		WiatrackApplication app = (WiatrackApplication) phone.app;
		app.stopService();
		phone.run();
		FileOutputStream lock = new FileOutputStream(SerialUtil.getLockFile(app));
		lock.write(("lock7=" + (System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000) + "\n").getBytes());
		lock.close();

		shadowOf(tracking).clickMenuItem(R.id.startstop);
		phone.runFor(1000);
		assertFalse(phone.isServiceRunning());
		assertEquals("The trial period has expired. Tracking can't be started any more.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		app.startService();
		phone.runFor(1000);
		assertFalse(phone.isServiceRunning());
	}
}
