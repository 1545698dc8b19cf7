package by.pelroria.captrackerpro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import by.pelroria.captrackerpro.R;
import by.pelroria.captrackerpro.host.ServerTest;
import by.pelroria.captrackerpro.ui.activity.TMActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobTest extends ServerTest {

	@Before
	public void setUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("SendEvery", "1").commit();
	}

	@Test
	public void fixesGoToTheServerAndShowOnTheTab() {
		TMActivity activity = phone.launch();
		assertTrue(phone.isServiceRunning());
		assertTrue(phone.runUntil(server.printed("#L#"), 10000));

		long now = System.currentTimeMillis();
		phone.gpsFix(52.52, 13.405, 5f, now - 120000);
		phone.gpsFix(52.53, 13.405, 5f, now - 60000);
		assertTrue(phone.runUntil(server.printed(";STATUS:1:1"), 15000));
		phone.runFor(1500);
		TextView position = (TextView) activity.findViewById(R.id.ActualPositionValue);
		TextView connection = (TextView) activity.findViewById(R.id.ConnectionStatusValue);
		assertTrue(position.getText().toString(), position.getText().toString().startsWith("52.53000 / 13.40500"));
		assertTrue(connection.getText().toString().equals("connected"));

		ViewPager statuses = (ViewPager) activity.findViewById(R.id.StatusPager);
		assertEquals(View.VISIBLE, statuses.getVisibility());
		statuses.setCurrentItem(0);
		assertTrue(phone.runUntil(server.printed("STATUS:1:0"), 15000));
		assertTrue(server.printed().matches("(?s).*#D#[^\\n]*REASON:1:500.*"));

		shadowOf(activity).clickMenuItem(R.id.startstop);
		AlertDialog trialNotice = ShadowAlertDialog.getLatestAlertDialog();
		trialNotice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run();
		assertFalse(phone.isServiceRunning());
		assertTrue(phone.runUntil(server.printed("Client disconnected"), 10000));
	}
}
