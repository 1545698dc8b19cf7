package by.pelroria.captrackerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TabWidget;
import android.widget.TextView;

import by.pelroria.captrackerpro.host.Phone;
import by.pelroria.captrackerpro.ui.activity.TMActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsBothTabsAndFirstStartDefaultsAreWrittenOnce() {
		Phone phone = new Phone();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
		assertEquals("m2m.tracker.example", prefs.getString("Server", null));
		assertEquals("10030", prefs.getString("Port", null));
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".captracker/.lock").exists());
		phone.useServer(9);

		TMActivity activity = phone.launch();
		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Tracking", ((TextView) tabs.getChildTabViewAt(0).findViewById(android.R.id.title)).getText());
		assertEquals("Messages", ((TextView) tabs.getChildTabViewAt(1).findViewById(android.R.id.title)).getText());

		prefs.edit().putString("SendEvery", "15").commit();
		((CapTrackerProApplication) phone.app).initPreferences();
		assertEquals("15", prefs.getString("SendEvery", null));
		assertEquals("127.0.0.1", prefs.getString("Server", null));
		phone.shutDown();
	}
}
