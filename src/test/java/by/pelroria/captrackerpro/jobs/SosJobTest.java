package by.pelroria.captrackerpro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import by.pelroria.captrackerpro.R;
import by.pelroria.captrackerpro.host.ServerTest;
import by.pelroria.captrackerpro.ui.activity.TMActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SosJobTest extends ServerTest {

	private TMActivity activity;

	@Before
	public void setUp() throws Exception {
		LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		activity = phone.launch();
	}

	private int sosLines() {
		return server.printed().split("SOS:1:1", -1).length - 1;
	}

	@Test
	public void sosIsSentWithTheLastFixUntilCancelled() {
		// a parameter type that is no number is sent as the default type
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("SOSParameterType", "one").commit();
		phone.gpsFix(48.1, 11.5, 5f, System.currentTimeMillis());
		activity.findViewById(R.id.SOSButton).performClick();
		assertTrue(phone.runUntil(server.printed("SOS:1:1"), 30000));
		assertFalse(phone.isServiceRunning());
		assertTrue(server.printed().contains("#D#"));
		assertTrue(server.printed(), server.printed().contains("4806.0") && server.printed().contains(";N;01130.0;E;"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.runFor(2500);
		int sent = sosLines();
		phone.runFor(3000);
		assertEquals(sent, sosLines());
	}

	@Test
	public void sosWithoutAFixSendsUnknownPositionsUntilAFixComes() {
		activity.findViewById(R.id.SOSButton).performClick();
		assertTrue(phone.runUntil(() -> sosLines() >= 3, 30000));
		assertEquals(sosLines(), server.printed().split("#D#NA;NA;NA;NA;[^\\n]*SOS:1:1", -1).length - 1);
		phone.gpsFix(48.1, 11.5, 5f, System.currentTimeMillis());
		assertTrue(phone.runUntil(() -> server.printed().matches("(?s).*#D#\\d{6};\\d{6};4806\\.0\\d*;N;01130\\.0;E;[^\\n]*SOS:1:1.*"), 10000));
	}

	@Test
	public void cancelDuringTheCountdownSendsNothing() {
		countdownCancelledBy(dialog -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
	}

	@Test
	public void backKeyDuringTheCountdownSendsNothing() {
		countdownCancelledBy(AlertDialog::cancel);
	}

	private void countdownCancelledBy(Consumer<AlertDialog> cancel) {
		// the countdown's seconds pass only after the dialog was cancelled
		final List<Runnable> countdown = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				countdown.add(command);
			}
		});
		activity.findViewById(R.id.SOSButton).performClick();
		phone.run();
		cancel.accept(ShadowAlertDialog.getLatestAlertDialog());
		phone.run();
		for (Runnable second : countdown) {
			second.run();
		}
		phone.runFor(3000);
		assertTrue(phone.isServiceRunning());
		assertEquals(0, sosLines());
	}
}
