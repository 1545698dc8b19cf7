/*
 * Creates and migrates the local SQLite store, which has a messages table keyed by _id and a
 * locations table keyed by fix time. The framework calls onCreate for a new database and onUpgrade
 * when the stored schema version is older than the one passed to the superclass.
 */
package de.braranex.wiatrack.bravaro.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {
	public static final String TAG = "DBOpenHelper";
	
	public static final String CREATEMESSAGES_STRING = "CREATE TABLE messages (" +
			"_id INTEGER PRIMARY KEY, " +
			"subject TEXT, " +
			"messageText TEXT," +
			"date INTEGER, " +
			"read INTEGER, " +
			"sent INTEGER, " +
			"incoming INTEGER, " +
			"stop INTEGER, " +
			"latitude REAL, " +
			"longitude REAL, " +
			"image TEXT, " +
			"thumbnail TEXT, " +
			"hidden INTEGER, " +
			"sendStatus INTEGER); ";
	/**
	 * time is the primary key, so two location rows can't share the same time value.
	 */
	public static final String CREATELOCATIONS_STRING = "CREATE TABLE locations (" +
			"time INTEGER PRIMARY KEY, " +
			"latitude REAL, " +
			"longitude REAL," +
			"altitude REAL, " +
			"speed REAL, " +
			"bearing REAL, " +
			"accuracy REAL, " +
			"numOfSatellites INTEGER, " +
			"paramString TEXT, " +
			"sent INTEGER ); ";
	
	public DBOpenHelper(Context context, String name, int version) {
		// The name and version arguments are ignored: every instance opens the same database file
		// at schema version 17.
		super(context, "arealcontroldb", null, 17);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try{
			// If this statement throws, the locations table is not created either; the exception
			// is only logged, so onCreate returns normally.
			db.execSQL(CREATEMESSAGES_STRING);
			db.execSQL(CREATELOCATIONS_STRING);

		} catch (SQLException e){
			Log.e(TAG, "Can't create DB", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//Simply drop table if changing old version
		db.execSQL("DROP TABLE IF EXISTS " + "messages");
		db.execSQL("DROP TABLE IF EXISTS " + "locations");
		onCreate(db);
	}

}
