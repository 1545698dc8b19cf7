package by.pelroria.captrackerpro.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import by.pelroria.captrackerpro.CapTrackerProApplication;
import by.pelroria.captrackerpro.host.Phone;
import by.pelroria.captrackerpro.host.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/** Files an earlier run left on the phone's storage: the log, the config file and mock data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoredFilesJobTest.EarlierRun.class)
public class StoredFilesJobTest {

	/** The app as it starts on a phone whose storage already holds these files. */
	public static class EarlierRun extends CapTrackerProApplication {
		@Override
		public void onCreate() {
			File dir = new File(Environment.getExternalStorageDirectory(), SERVICEFILESDIR);
			dir.mkdirs();
			try {
				write(new File(dir, LOG_FILE_NAME), "20260101 10:00:00> line of the earlier run\n");
				write(new File(dir, CONFIG_FILE_NAME), "# test phone\nusemocklocations = true\n");
				// the first line with its spare fields filled
				write(new File(dir, "mockdata.txt"), "1;52.52;13.405;0.0;15.0;0.0;0;0;0;0;0;0;\n2;52.5205;13.405;0.0;15.0;0.0;0;;;;;;\n");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			super.onCreate();
		}

		private static void write(File file, String text) throws IOException {
			FileWriter out = new FileWriter(file);
			out.write(text);
			out.close();
		}
	}

	@Test
	public void logIsEmptiedAtStartAndMockLocationsAreSent() throws Exception {
		StubServer server = new StubServer();
		Phone phone = new Phone();
		phone.useServer(server.port());
		// no status changes, which store a copy of a fix a second after it
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("UseStatusParameter", false)
				.putString("SendEvery", "1").commit();
		phone.launch();
		File log = new File(Environment.getExternalStorageDirectory(), ".captracker/log.txt");
		String written = new String(Files.readAllBytes(log.toPath()));
		assertFalse(written.contains("earlier run"));
		assertTrue(written.contains("Starting Service!"));

		assertTrue(phone.runUntil(server.printed("5231.2"), 15000));
		// the second line, 56 m on
		assertTrue(phone.runUntil(server.printed("DIST:1:56"), 15000));
		phone.shutDown();
		server.close();
	}
}
