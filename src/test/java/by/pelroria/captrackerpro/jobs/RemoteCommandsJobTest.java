package by.pelroria.captrackerpro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import by.pelroria.captrackerpro.host.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsJobTest extends ServerTest {

	private static final String ALLOWED = "+15550100001";
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
		prefs.edit().putString("SendEvery", "1").commit();
		phone.launch();
		assertTrue(phone.runUntil(server.printed("#L#"), 10000));
		phone.runFor(1500);
	}

	private Callable<Boolean> setting(String key, String value) {
		return () -> value.equals(prefs.getString(key, null));
	}

	@Test
	public void smsCommandsFromAnAllowedNumber() {
		phone.receiveSms("+15550199999", "CAPTRACKER SET CONFIG SendEvery=45");
		assertEquals("1", prefs.getString("SendEvery", null));

		phone.receiveSms(ALLOWED, "CapTracker SET CONFIG SendEvery=30");
		assertEquals("30", prefs.getString("SendEvery", null));
		// each pair of a command is set
		phone.receiveSms(ALLOWED, "CAPTRACKER SET CONFIG MinSatellites=5, MaxSpeed=150");
		assertEquals("5", prefs.getString("MinSatellites", null));
		assertEquals("150", prefs.getString("MaxSpeed", null));

		// asked before the first fix: answered with it, and tracking goes on with the next ones
		phone.receiveSms(ALLOWED, "CAPTRACKER GET LOCATION");
		phone.gpsFix(52.52, 13.405, 5f, System.currentTimeMillis() - 60000);
		assertTrue(phone.runUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 5000));
		ShadowSmsManager.TextSmsParams reply = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(ALLOWED, reply.getDestinationAddress());
		assertEquals("http://maps.google.com/maps?q=52.52+13.405&z=17", reply.getText());
		phone.gpsFix(52.53, 13.405, 5f, System.currentTimeMillis());
		assertTrue(phone.runUntil(server.printed(";5231.8"), 10000));

		phone.receiveSms(ALLOWED, "CAPTRACKER STOP SERVICE");
		assertFalse(phone.isServiceRunning());
		phone.receiveSms(ALLOWED, "CAPTRACKER START SERVICE");
		assertTrue(phone.runUntil(phone::isServiceRunning, 5000));

		// with no allowed numbers set, no number may command
		prefs.edit().remove("AllowedNumbers").commit();
		phone.receiveSms(ALLOWED, "CAPTRACKER SET CONFIG SendEvery=20");
		assertEquals("30", prefs.getString("SendEvery", null));
	}

	@Test
	public void serverCommandsAndRemoteConfiguration() {
		server.server.send("#M#CAPTRACKER SET CONFIG MaxSpeed=120");
		assertTrue(phone.runUntil(setting("MaxSpeed", "120"), 10000));

		phone.gpsFix(52.52, 13.405, 5f, System.currentTimeMillis());
		server.server.send("#M#CAPTRACKER GET LOCATION");
		assertTrue(phone.runUntil(server.printed("REASON:1:1"), 10000));

		// "Bogus", a key the app does not know, comes last when the keys are imported
		server.server.send("#UC#\r\nMinSatellites=6\r\nMaxAccuracy=50\r\nBogus=1");
		assertTrue(phone.runUntil(setting("MaxAccuracy", "50"), 10000));
		assertEquals("6", prefs.getString("MinSatellites", null));
		NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(phone.runUntil(() -> shadowOf(notifications).getNotification(1) != null, 5000));
		assertEquals("Configuration changed", shadowOf(notifications).getNotification(1).extras.getString("android.title"));
		server.server.send("#UC#\r\nLocationResponse=Gr\u00fc\u00dfe %LAT% %LON%");
		assertTrue(phone.runUntil(setting("LocationResponse", "Gr\u00fc\u00dfe %LAT% %LON%"), 10000));

		prefs.edit().putBoolean("RemoteControl", false).commit();
		server.server.send("#UC#\r\nMinSatellites=3\r\nMaxAccuracy=70");
		phone.runFor(3000);
		assertEquals("50", prefs.getString("MaxAccuracy", null));
		assertEquals("6", prefs.getString("MinSatellites", null));
		assertEquals("Remote configuration refused", shadowOf(notifications).getNotification(1).extras.getString("android.title"));
		phone.receiveSms(ALLOWED, "CAPTRACKER SET CONFIG MaxSpeed=90");
		assertEquals("120", prefs.getString("MaxSpeed", null));
	}
}
