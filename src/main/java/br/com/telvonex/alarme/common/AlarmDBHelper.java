/*
 * Keeps two SQLite tables in the version-1 database: a queue of photo paths still to be mailed,
 * and a log of subscription order ids with their purchase times. Each method opens the database,
 * runs one statement and closes it in a finally block, so no connection is held between calls.
 * Together, insertUnsentPhoto, getUnsentPhoto and deletePhoto form a queue keyed by path, while
 * insertSubHistory only appends.
 */
package br.com.telvonex.alarme.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue of photo paths not yet mailed, and the history of subscription purchases.
 */
public class AlarmDBHelper extends SQLiteOpenHelper {

	public AlarmDBHelper(Context context) {
		super(context, "alarm.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because path is the primary key, queuing a path twice leaves one row, and the INSERT OR
		// IGNORE below skips the repeat without error.
		db.execSQL("CREATE TABLE IF NOT EXISTS unsent_photo (path TEXT PRIMARY KEY)");
		// There is no key here, so the same order id can be logged more than once.
		db.execSQL("CREATE TABLE IF NOT EXISTS sub_history (order_id TEXT, purchase_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertUnsentPhoto(String path) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.execSQL("INSERT OR IGNORE INTO unsent_photo (path) VALUES (?)", new Object[] { path });
		} finally {
			db.close();
		}
	}

	/**
	 * Returns the queued paths in the order SQLite yields them; an empty queue gives an empty
	 * list, not null.
	 */
	public List<String> getUnsentPhoto() {
		List<String> photos = new ArrayList<String>();
		SQLiteDatabase db = getReadableDatabase();
		try {
			Cursor c = db.rawQuery("SELECT path FROM unsent_photo", null);
			while (c.moveToNext()) {
				photos.add(c.getString(0));
			}
			c.close();
		} finally {
			db.close();
		}
		return photos;
	}

	public void deletePhoto(String path) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// Deleting a path that was never queued changes nothing.
			db.execSQL("DELETE FROM unsent_photo WHERE path = ?", new Object[] { path });
		} finally {
			db.close();
		}
	}

	public void insertSubHistory(String orderId, long purchaseTime) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.execSQL("INSERT INTO sub_history (order_id, purchase_time) VALUES (?, ?)", new Object[] { orderId, purchaseTime });
		} finally {
			db.close();
		}
	}
}
