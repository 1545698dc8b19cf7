package de.braranex.wiatrack.bravaro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.util.ParameterParseException;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Stored messages and locations, in the tables that {@link DBOpenHelper} creates. Unsent
 * locations are handed out oldest first; outgoing messages are sent in the order they were
 * written.
 */
public class DBHelper {

	private static final String MESSAGES = "messages";
	private static final String LOCATIONS = "locations";

	private final DBOpenHelper openHelper;

	public DBHelper(Context context) {
		openHelper = new DBOpenHelper(context, null, 0);
	}

	private SQLiteDatabase db() {
		return openHelper.getWritableDatabase();
	}

	// Messages

	public synchronized Message get(long id) {
		ArrayList<Message> messages = queryMessages("_id = ?", new String[] { "" + id });
		return messages.isEmpty() ? null : messages.get(0);
	}

	/** The oldest outgoing message not sent yet, or null. */
	public synchronized Message getFirstUnsent() {
		Cursor c = db().query(MESSAGES, Message.getDBColumns(), "incoming = 0 AND sent = 0", null,
				null, null, "date, _id", "1");
		try {
			return c.moveToFirst() ? toMessage(c) : null;
		} finally {
			c.close();
		}
	}

	public synchronized long insert(Message msg) {
		ContentValues values = toValues(msg);
		if (msg.getId() > 0) {
			values.put("_id", msg.getId());
		}
		long id = db().insert(MESSAGES, null, values);
		msg.setId(id);
		return id;
	}

	public synchronized int update(Message msg) {
		return db().update(MESSAGES, toValues(msg), "_id = ?", new String[] { "" + msg.getId() });
	}

	public synchronized int delete(long id) {
		return db().delete(MESSAGES, "_id = ?", new String[] { "" + id });
	}

	public synchronized int deleteAll() {
		return db().delete(MESSAGES, "1", null);
	}

	/** All messages, oldest first; hidden ones only when asked for. */
	public synchronized ArrayList<Message> getAll(boolean includeHidden) {
		return queryMessages(includeHidden ? null : "hidden = 0", null);
	}

	/** Messages since midnight, oldest first; hidden ones only when asked for. */
	public synchronized ArrayList<Message> getAllFromToday(boolean includeHidden) {
		String where = "date >= ?" + (includeHidden ? "" : " AND hidden = 0");
		return queryMessages(where, new String[] { "" + startOfToday() });
	}

	/** Outgoing messages of today that still wait to be sent. */
	public synchronized int getNumOfSendingFromToday() {
		return count("SELECT COUNT(*) FROM messages WHERE incoming = 0 AND sent = 0 AND date >= ?",
				new String[] { "" + startOfToday() });
	}

	private int count(String sql, String[] args) {
		Cursor c = db().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private ArrayList<Message> queryMessages(String where, String[] args) {
		ArrayList<Message> result = new ArrayList<Message>();
		Cursor c = db().query(MESSAGES, Message.getDBColumns(), where, args, null, null, "date, _id");
		try {
			while (c.moveToNext()) {
				result.add(toMessage(c));
			}
		} finally {
			c.close();
		}
		return result;
	}

	private static ContentValues toValues(Message msg) {
		ContentValues v = new ContentValues();
		v.put("subject", msg.getSubject());
		v.put("messageText", msg.getMessageText());
		v.put("date", msg.getDate());
		v.put("read", msg.isRead() ? 1 : 0);
		v.put("sent", msg.isSent() ? 1 : 0);
		v.put("incoming", msg.isIncoming() ? 1 : 0);
		v.put("stop", msg.isStopMessage() ? 1 : 0);
		v.put("latitude", msg.getLatitude());
		v.put("longitude", msg.getLongitude());
		v.put("image", msg.getImage() == null ? null : msg.getImage().toString());
		v.put("thumbnail", msg.getThumbnail() == null ? null : msg.getThumbnail().toString());
		v.put("hidden", msg.isHidden() ? 1 : 0);
		v.put("sendStatus", msg.getSendingStatus());
		return v;
	}

	private static Message toMessage(Cursor c) {
		Message m = new Message();
		m.setId(c.getLong(0));
		m.setSubject(c.getString(1));
		m.setMessageText(c.getString(2));
		m.setDate(c.getLong(3));
		m.setRead(c.getInt(4) != 0);
		m.setSent(c.getInt(5) != 0);
		m.setIncoming(c.getInt(6) != 0);
		m.setStopMessage(c.getInt(7) != 0);
		m.setLatitude(c.getDouble(8));
		m.setLongitude(c.getDouble(9));
		m.setImage(c.isNull(10) ? null : Uri.parse(c.getString(10)));
		m.setThumbnail(c.isNull(11) ? null : Uri.parse(c.getString(11)));
		m.setHidden(c.getInt(12) != 0);
		m.setSendingStatus(c.getInt(13));
		return m;
	}

	private static long startOfToday() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	// Locations

	public synchronized int countUnsentLocations() {
		return count("SELECT COUNT(*) FROM locations WHERE sent = 0", null);
	}

	/** The oldest unsent locations, at most limit of them. */
	public synchronized ArrayList<WiaTrackerLocation> getUnsentLocations(String limit) {
		return getLocations("sent = 0", limit, false);
	}

	public synchronized ArrayList<WiaTrackerLocation> getAllUnsentLocations() {
		return getLocations("sent = 0", null, false);
	}

	public synchronized ArrayList<WiaTrackerLocation> getLocations(String where) {
		return getLocations(where, null, false);
	}

	/** Locations matching where, oldest first (newest first if asked), at most limit of them. */
	public synchronized ArrayList<WiaTrackerLocation> getLocations(String where, String limit, boolean newestFirst) {
		ArrayList<WiaTrackerLocation> result = new ArrayList<WiaTrackerLocation>();
		Cursor c = db().query(LOCATIONS, WiaTrackerLocation.getDBColumns(), where, null, null, null,
				newestFirst ? "time DESC" : "time", limit);
		try {
			while (c.moveToNext()) {
				result.add(toLocation(c));
			}
		} finally {
			c.close();
		}
		return result;
	}

	public synchronized long insertLocation(WiaTrackerLocation l) {
		return db().insertWithOnConflict(LOCATIONS, null, toValues(l), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized int updateLocation(WiaTrackerLocation l) {
		return db().update(LOCATIONS, toValues(l), "time = ?", new String[] { "" + l.getTime() });
	}

	public synchronized int deleteSentLocationsBeforeTimestamp(long timestamp) {
		return db().delete(LOCATIONS, "sent = 1 AND time < ?", new String[] { "" + timestamp });
	}

	public synchronized int deleteAllSentLocations() {
		return db().delete(LOCATIONS, "sent = 1", null);
	}

	public synchronized int deleteAllLocations() {
		return db().delete(LOCATIONS, "1", null);
	}

	private static ContentValues toValues(WiaTrackerLocation l) {
		ContentValues v = new ContentValues();
		v.put("time", l.getTime());
		v.put("latitude", l.getLatitude());
		v.put("longitude", l.getLongitude());
		v.put("altitude", l.getAltitude());
		v.put("speed", l.getSpeed());
		v.put("bearing", l.getBearing());
		v.put("accuracy", l.getAccuracy());
		v.put("numOfSatellites", l.getNumberOfSatellites());
		v.put("paramString", l.getParameterString());
		v.put("sent", l.isSent() ? 1 : 0);
		return v;
	}

	private static WiaTrackerLocation toLocation(Cursor c) {
		Location base = new Location(LocationManager.GPS_PROVIDER);
		base.setTime(c.getLong(0));
		base.setLatitude(c.getDouble(1));
		base.setLongitude(c.getDouble(2));
		base.setAltitude(c.getDouble(3));
		base.setSpeed(c.getFloat(4));
		base.setBearing(c.getFloat(5));
		base.setAccuracy(c.getFloat(6));
		WiaTrackerLocation l = new WiaTrackerLocation(base, (byte) c.getInt(7));
		try {
			l.setParameters(WiaTrackerLocation.parseParameterString(c.getString(8)));
		} catch (ParameterParseException e) {
			l.setParameters(null);
		}
		l.setSent(c.getInt(9) != 0);
		return l;
	}
}
