package by.pelroria.captrackerpro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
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

import java.io.File;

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
		assertTrue(statuses.getHeight() > page(statuses, "Vacant").findViewById(R.id.statustext).getHeight());
		assertEquals(View.GONE, page(statuses, "Occupied").findViewById(R.id.prevButton).getVisibility());
		assertEquals(View.VISIBLE, page(statuses, "Occupied").findViewById(R.id.nextButton).getVisibility());
		assertEquals(View.VISIBLE, page(statuses, "Vacant").findViewById(R.id.prevButton).getVisibility());
		assertEquals(View.GONE, page(statuses, "Pause").findViewById(R.id.nextButton).getVisibility());
		page(statuses, "Vacant").findViewById(R.id.prevButton).performClick();
		assertEquals(0, statuses.getCurrentItem());
		assertTrue(phone.runUntil(server.printed("STATUS:1:0"), 15000));
		assertTrue(server.printed().matches("(?s).*#D#[^\\n]*STATUS:1:0[^\\n]*REASON:1:500.*"));

		shadowOf(activity).clickMenuItem(R.id.startstop);
		AlertDialog trialNotice = ShadowAlertDialog.getLatestAlertDialog();
		trialNotice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run();
		assertFalse(phone.isServiceRunning());
		assertTrue(phone.runUntil(server.printed("Client disconnected"), 10000));

		// statuses set after the screen was closed
		phone.shutDown();
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("StatusParameterValues", "Busy;0;#FFFF0000;true").commit();
	}

	@Test
	public void fixesGoOutWhenTheTraceFileCannotBeWritten() {
		// a folder holds the trace file's name
		new File(Environment.getExternalStorageDirectory(), ".captracker/trace.txt").mkdirs();
		phone.launch();
		assertTrue(phone.runUntil(server.printed("#L#"), 10000));
		phone.gpsFix(52.52, 13.405, 5f, System.currentTimeMillis());
		assertTrue(phone.runUntil(server.printed(";5231.2"), 15000));
	}

	/** The status page that shows the given status name. */
	private static View page(ViewPager statuses, String status) {
		for (int i = 0; i < statuses.getChildCount(); i++) {
			TextView text = (TextView) statuses.getChildAt(i).findViewById(R.id.statustext);
			if (text != null && status.equals(text.getText().toString())) {
				return statuses.getChildAt(i);
			}
		}
		throw new AssertionError("No page shows " + status);
	}
}
