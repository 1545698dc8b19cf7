package by.pelroria.captrackerpro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import by.pelroria.captrackerpro.host.ServerTest;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.pro.receiver.OnStartAlarmReceiver;
import de.braranex.wiatrack.pro.receiver.OnStopAlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AutostartJobTest extends ServerTest {

	private SharedPreferences prefs;
	private WiatrackApplication app;

	@Before
	public void setUp() throws Exception {
		prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
		app = (WiatrackApplication) phone.app;
		phone.launch();
		app.stopService();
		phone.run();
		assertFalse(phone.isServiceRunning());
	}

	private static String hoursFromNow(int hours) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.HOUR_OF_DAY, hours);
		return new SimpleDateFormat("HH:mm", Locale.US).format(time.getTime());
	}

	private boolean started() {
		// the boot receiver first waits five seconds for the storage
		return phone.runUntil(phone::isServiceRunning, 8000);
	}

	@Test
	public void bootStartsTrackingOnlyInsideTheWindow() {
		prefs.edit().putBoolean("ValidateAutostart", true).putString("AutostartValidFrom", hoursFromNow(1))
				.putString("AutostartValidTo", hoursFromNow(2)).commit();
		long sent = System.currentTimeMillis();
		phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		phone.run();
		// the wait for the storage leaves the main thread free
		assertTrue(System.currentTimeMillis() - sent < 5000);
		assertFalse(started());

		// daily start and stop are off, with the times the autostart screen stores
		prefs.edit().putString("AutostartValidFrom", hoursFromNow(-1)).putString("AutostartValidTo", hoursFromNow(1))
				.putString("DailyStart", "08:00").putString("DailyStop", "18:00").commit();
		phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(started());
		assertNull(alarm(OnStartAlarmReceiver.class));
		assertNull(alarm(OnStopAlarmReceiver.class));
	}

	@Test
	public void powerEventsStartAndStopTracking() {
		prefs.edit().putBoolean("StartOnPowerConnected", true).putBoolean("StopOnPowerDisconnected", true).commit();
		phone.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertTrue(started());
		phone.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		phone.run();
		assertFalse(phone.isServiceRunning());
	}

	@Test
	public void dailyStartAlarmStartsTracking() throws Exception {
		String time = hoursFromNow(3);
		prefs.edit().putString("DailyStart", time).putBoolean("EnableDailyStart", true).commit();
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(OnStartAlarmReceiver.class);
		Calendar expected = Calendar.getInstance();
		expected.setTime(new SimpleDateFormat("HH:mm", Locale.US).parse(time));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(expected.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
		assertEquals(expected.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());

		phone.fire(alarm);
		assertTrue(started());
	}

	/** The alarm that goes to the given receiver, or null. */
	private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm scheduled : phone.alarms()) {
			Intent intent = org.robolectric.Shadows.shadowOf(scheduled.operation).getSavedIntent();
			if (receiver.getName().equals(intent.getComponent().getClassName())) {
				alarm = scheduled;
			}
		}
		return alarm;
	}
}
