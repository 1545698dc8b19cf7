package by.pelroria.captrackerpro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import by.pelroria.captrackerpro.R;
import by.pelroria.captrackerpro.host.ServerTest;
import by.pelroria.captrackerpro.host.StubServer;
import by.pelroria.captrackerpro.ui.activity.TMActivity;

import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.db.DBHelper;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.pro.activity.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends ServerTest {

	private TMActivity activity;

	@Before
	public void setUp() throws Exception {
		activity = phone.launch();
	}

	private SettingsActivity openSettings() {
		shadowOf(activity).clickMenuItem(R.id.settings_menu_item);
		return phone.open(shadowOf(activity).getNextStartedActivity());
	}

	private static void click(PreferenceActivity screen, String key) {
		Preference preference = screen.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/** Every screen reached from the root, sub-screens of sub-screens included. */
	private void collectScreens(PreferenceGroup group, List<PreferenceActivity> screens) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (preference.getIntent() != null) {
				PreferenceActivity screen = phone.open(preference.getIntent());
				screens.add(screen);
				collectScreens(screen.getPreferenceScreen(), screens);
			}
		}
	}

	@Test
	public void everyScreenOpensAndItsActionsWork() throws Exception {
		SettingsActivity root = openSettings();
		assertTrue(root.findPreference("SerialNumber").getSummary().toString().startsWith("No valid licence"));
		List<PreferenceActivity> screens = new ArrayList<PreferenceActivity>();
		collectScreens(root.getPreferenceScreen(), screens);
		assertEquals(21, screens.size());
		for (PreferenceActivity screen : screens) {
			assertTrue(screen.getClass().getSimpleName(), screen.getPreferenceScreen().getPreferenceCount() > 0);
		}

		Preference allowedNumbers = find(screens, "RemoteControlSettingsActivity").findPreference("AllowedNumbers");
		assertFalse(allowedNumbers.getOnPreferenceChangeListener().onPreferenceChange(allowedNumbers, "(+1555"));
		assertTrue(allowedNumbers.getOnPreferenceChangeListener().onPreferenceChange(allowedNumbers, "\\+1555.*"));

		DBHelper db = ((WiatrackApplication) phone.app).getDbHelper();
		for (int i = 0; i < 3; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setTime(1000L * (i + 1));
			WiaTrackerLocation location = new WiaTrackerLocation(fix, (byte) 5);
			location.setSent(i < 2);
			db.insertLocation(location);
		}
		PreferenceActivity locations = find(screens, "LocationsSettingsActivity");
		click(locations, "deleteAllSent");
		assertEquals("2 locations deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.getLocations(null).size());
		assertEquals(1, db.countUnsentLocations());

		PreferenceActivity advanced = find(screens, "AdvancedSettingsActivity");
		click(advanced, "sendlog");
		assertTrue(phone.runUntil(() -> shadowOf(advanced).peekNextStartedActivity() != null, 10000));
		Intent chooser = shadowOf(advanced).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@tracker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		File zip = new File(Environment.getExternalStorageDirectory(), ".captracker/logAndTrace.zip");
		assertEquals("file://" + zip.getAbsolutePath(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		ZipFile entries = new ZipFile(zip);
		assertNotNull(entries.getEntry("log.txt"));
		assertNotNull(entries.getEntry("trace.txt"));
		entries.close();

		StubServer second = new StubServer();
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("Port", "" + second.port()).commit();
		((WiatrackApplication) phone.app).stopService();
		phone.run();
		((WiatrackApplication) phone.app).startService();
		assertTrue(phone.runUntil(second.printed("#L#"), 10000));
		second.close();
	}

	private static PreferenceActivity find(List<PreferenceActivity> screens, String name) {
		for (PreferenceActivity screen : screens) {
			if (screen.getClass().getSimpleName().equals(name)) {
				return screen;
			}
		}
		throw new AssertionError(name);
	}
}
