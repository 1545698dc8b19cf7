package by.pelroria.captrackerpro.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import by.pelroria.captrackerpro.host.Phone;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ACRA keeps the first application of a process, so this test has its own. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void aCrashAsksToSendAReport() {
		Phone phone = new Phone();
		phone.launch();
		ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));
		assertTrue(phone.runUntil(() -> shadowOf(phone.app).peekNextStartedActivity() != null, 10000));
		Intent report = shadowOf(phone.app).getNextStartedActivity();
		assertEquals("org.acra.CrashReportDialog", report.getComponent().getClassName());
		phone.shutDown();
	}
}
