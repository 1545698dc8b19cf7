package by.pelroria.captrackerpro.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import by.pelroria.captrackerpro.R;
import by.pelroria.captrackerpro.host.ServerTest;
import by.pelroria.captrackerpro.ui.activity.TMActivity;

import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest extends ServerTest {

	private TMActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		activity = phone.launch();
		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("messages");
		phone.run();
		list = (ListView) activity.findViewById(R.id.list);
		assertTrue(phone.runUntil(server.printed("#L#"), 10000));
		phone.runFor(1500);
	}

	private Callable<Boolean> listed(final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		};
	}

	@Test
	public void sendReceiveNavigateDeleteAndUndo() throws Exception {
		EditText text = (EditText) activity.findViewById(R.id.EditText_NewMessage);
		View send = activity.findViewById(R.id.SendButton);
		send.performClick();
		text.setText("On my way");
		send.performClick();
		assertEquals("", text.getText().toString());
		assertTrue(phone.runUntil(server.printed("#M#On my way"), 10000));
		final WiatrackApplication app = (WiatrackApplication) phone.app;
		assertTrue(phone.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<Message> all = app.getDbHelper().getAll(false);
				return all.size() == 1 && all.get(0).isSent();
			}
		}, 10000));

		server.server.send("#M#Pick up at gate 3");
		server.server.send("#M#52.5|13.4|Stop|Deliver the box");
		assertTrue(phone.runUntil(listed(3), 10000));
		NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		goToStopIn(2);
		Intent navigation = shadowOf(phone.app).getNextStartedActivity();
		assertNotNull(navigation);
		assertEquals("geo:52.5,13.4?q=52.5,13.4", navigation.getDataString());

		View firstRow = list.getChildAt(0);
		int y = firstRow.getTop() + firstRow.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 460, y, 0));
		phone.run();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, app.getDbHelper().getAll(false).size());
		shadowOf(phone.app).getLatestPopupWindow().getContentView().performClick();
		phone.run();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("On my way", ((Message) list.getAdapter().getItem(0)).getMessageText());
		assertEquals(3, app.getDbHelper().getAll(false).size());

		server.server.send("#M#Alarm\nUnit: Truck 7\nhttp://cam.example/p1.jpg");
		server.server.send("#M#CAPTRACKER SET CONFIG Password='secret'");
		assertTrue(phone.runUntil(listed(5), 10000));
		list.layout(0, 0, 480, 800);
		TextView alarm = (TextView) list.getChildAt(3).findViewById(R.id.message_text);
		assertEquals("Alarm\nUnit: Truck 7\nPicture", alarm.getText().toString());
		TextView command = (TextView) list.getChildAt(4).findViewById(R.id.message_text);
		assertEquals("CAPTRACKER SET CONFIG Password='***'", command.getText().toString());
	}

	/** Taps the go button of the stop message in the given row and says yes to going without a fix. */
	private void goToStopIn(int row) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View go = list.getChildAt(row).findViewById(R.id.go_button);
		assertEquals(View.VISIBLE, go.getVisibility());
		go.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run();
	}

	@Test
	public void cityGuideGetsTheRouteInTheCodePageOfItsFile() throws Exception {
		ComponentName cityGuide = new ComponentName("cityguide.probki.net", "cityguide.probki.net.Main");
		ShadowPackageManager packages = shadowOf(phone.app.getPackageManager());
		packages.addActivityIfNotPresent(cityGuide);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(cityGuide, launcher);
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("ConnectedNavigation", "5").commit();
		File routes = new File(Environment.getExternalStorageDirectory(), "CityGuide/routes.dat");
		routes.getParentFile().mkdirs();
		Files.write(routes.toPath(), "1|router|1251\n#\u0414\u0430\u0447\u0430|1|1\n\u041b\u0435\u0441|55.75|37.61\n".getBytes("Cp1251"));

		server.server.send("#M#52.5|13.4|Stop|Deliver the box");
		assertTrue(phone.runUntil(listed(1), 10000));
		goToStopIn(0);
		String written = new String(Files.readAllBytes(routes.toPath()), "Cp1251");
		assertTrue(written, written.startsWith("1|router|1251\n#\u0414\u0430\u0447\u0430|1|1\n\u041b\u0435\u0441|55.75|37.61\n#[CURRENT]|1|1\n"));
		assertTrue(written, written.endsWith("Finish|52.5|13.4\n"));

		// a file with a line that can't be read is left as it is
		byte[] unreadable = "1|router|1251\n#\u0414\u0430\u0447\u0430|1|1\nA|B|55.75|37.61\n".getBytes("Cp1251");
		Files.write(routes.toPath(), unreadable);
		goToStopIn(0);
		assertArrayEquals(unreadable, Files.readAllBytes(routes.toPath()));
	}
}
