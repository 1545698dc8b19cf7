package by.pelroria.captrackerpro.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.bravaro.db.DBHelper;
import de.braranex.wiatrack.bravaro.util.AutostartTimeValidator;
import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.pro.util.SerialUtil;
import de.braranex.wiatrack.util.Compressor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipFile;

/** The rules the jobs rest on: stored locations and messages, trial, time window, log archive. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

	private static WiaTrackerLocation location(long time, boolean sent) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setTime(time);
		fix.setLatitude(52 + time / 1e6);
		WiaTrackerLocation location = new WiaTrackerLocation(fix, (byte) 4);
		location.setSent(sent);
		return location;
	}

	@Test
	public void unsentLocationsQueueOldestFirstUntilMarkedSent() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.insertLocation(location(3000, false));
		db.insertLocation(location(1000, false));
		db.insertLocation(location(2000, true));
		db.insertLocation(location(4000, false));
		assertEquals(3, db.countUnsentLocations());
		List<WiaTrackerLocation> firstTwo = db.getUnsentLocations("2");
		assertEquals(1000, firstTwo.get(0).getTime());
		assertEquals(3000, firstTwo.get(1).getTime());

		firstTwo.get(0).setSent(true);
		db.updateLocation(firstTwo.get(0));
		assertEquals(3000, db.getAllUnsentLocations().get(0).getTime());
		assertEquals(2, db.countUnsentLocations());

		assertEquals(2, db.deleteSentLocationsBeforeTimestamp(3500));
		assertEquals(2, db.getLocations(null).size());
		assertEquals(2, db.deleteAllLocations());
	}

	@Test
	public void messagesOfTodayAndTheFirstUnsentOne() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		long now = System.currentTimeMillis();
		Message yesterday = new Message("old", "old", now - 26L * 60 * 60 * 1000, true, false, false, 0);
		Message incoming = new Message("in", "in", now - 2000, false, false, true, -1);
		Message first = new Message("a", "a", now - 1000, false, false, false, 0);
		Message second = new Message("b", "b", now, false, false, false, 0);
		for (Message m : new Message[] { second, incoming, first, yesterday }) {
			db.insert(m);
		}
		assertEquals(4, db.getAll(false).size());
		assertEquals(3, db.getAllFromToday(false).size());
		assertEquals("in", db.getAllFromToday(false).get(0).getMessageText());
		assertEquals(2, db.getNumOfSendingFromToday());
		assertEquals(yesterday.getId(), db.getFirstUnsent().getId());

		yesterday.setSent(true);
		db.update(yesterday);
		assertEquals(first.getId(), db.getFirstUnsent().getId());
		db.delete(first.getId());
		assertEquals(second.getId(), db.getFirstUnsent().getId());
		db.insert(first);
		assertEquals(first.getId(), db.getFirstUnsent().getId());
		assertEquals(4, db.deleteAll());
		assertNull(db.getFirstUnsent());
	}

	@Test
	public void trialRunsThirtyDaysFromTheFirstStart() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		File lock = SerialUtil.getLockFile(app);
		lock.delete();
		SerialUtil.writeLockFile(app);
		long firstStart = SerialUtil.readFirstStartTime(app);
		assertTrue(Math.abs(System.currentTimeMillis() - firstStart) < 60000);
		assertFalse(SerialUtil.isTrialPeriodExpired(app, firstStart + 29L * 24 * 60 * 60 * 1000));
		assertTrue(SerialUtil.isTrialPeriodExpired(app, firstStart + 31L * 24 * 60 * 60 * 1000));

		FileOutputStream damaged = new FileOutputStream(lock);
		damaged.write("lock7=tampered\n".getBytes());
		damaged.close();
		assertTrue(SerialUtil.isTrialPeriodExpired(app, System.currentTimeMillis()));
		assertFalse(SerialUtil.hasValidLicense(app));
	}

	private static long today(int hour, int minute) {
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		return time.getTimeInMillis();
	}

	@Test
	public void autostartWindowInsideOutsideAndAcrossMidnight() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("ValidateAutostart", true).putString("AutostartValidFrom", "8:00")
				.putString("AutostartValidTo", "18:00").commit();
		assertTrue(AutostartTimeValidator.isValid(prefs, today(12, 0)));
		assertFalse(AutostartTimeValidator.isValid(prefs, today(19, 0)));

		prefs.edit().putString("AutostartValidFrom", "22:00").putString("AutostartValidTo", "06:00").commit();
		assertTrue(AutostartTimeValidator.isValid(prefs, today(23, 30)));
		assertTrue(AutostartTimeValidator.isValid(prefs, today(1, 30)));
		assertFalse(AutostartTimeValidator.isValid(prefs, today(12, 0)));

		prefs.edit().putBoolean("ValidateAutostart", false).commit();
		assertTrue(AutostartTimeValidator.isValid(prefs, today(12, 0)));
	}

	@Test
	public void logArchiveHoldsEachFileUnderItsName() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File log = new File(dir, "log.txt");
		File trace = new File(dir, "trace.txt");
		FileWriter out = new FileWriter(log);
		out.write("log line\n");
		out.close();
		out = new FileWriter(trace);
		out.write("");
		out.close();
		File zip = new File(dir, "logAndTrace.zip");
		Compressor.zip(new String[] { trace.getPath(), log.getPath() }, zip.getPath());
		ZipFile archive = new ZipFile(zip);
		assertEquals(2, archive.size());
		assertEquals(9, archive.getEntry("log.txt").getSize());
		assertEquals(0, archive.getEntry("trace.txt").getSize());
		archive.close();
	}
}
