/*
 * Keeps a local SQLite queue of report sessions, one row per session, with each session's log
 * entries and crash entries held as JSON array text. A caller constructs the store, calls open to
 * get the writable database, and then inserts, reads, updates or deletes rows. It calls close when
 * done. The append methods read one row's array text, add an element in memory and write the whole
 * array back to the same row.
 */
package com.bravotra.sdk.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportStore {
	private Context context = null;

	private ReportDbHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * Creates and versions the queue table. The GUID, start time, app, SDK, user agent, platform
	 * and both array columns are declared not null, so every insert must supply them.
	 */
	private static class ReportDbHelper extends SQLiteOpenHelper {
		ReportDbHelper(Context context) {
			super(context, "reports12_db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table reports12_queue ("
				+ "_id integer primary key autoincrement, "
				+ "report_session_GUID text not null,"
				+ "report_session_START_TIME text not null,"
				+ "report_session_UTC long,"
				+ "report_session_APP_ID text not null,"
				+ "report_session_APP_NAME text not null,"
				+ "report_session_APP_VER text not null,"
				+ "report_session_SDK_VER text not null,"
				+ "report_session_UA text not null,"
				+ "report_session_PLATFORM text not null,"
				+ "logs_array text not null,"
				+ "crashes_array text not null"
				+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table before recreating it, so queued rows do not
			// survive an upgrade.
			db.execSQL("DROP TABLE IF EXISTS reports12_queue");
			onCreate(db);
		}
	}

	public ReportStore(Context context) {
		this.context = context;
	}

	/**
	 * Must run before any other data method, since it is the only place the database field is
	 * assigned. With a null context it returns null and leaves the fields unset.
	 */
	public ReportStore open() throws SQLException {
		if(context == null) {
			return null;
		}

		dbHelper = new ReportDbHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		if(dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * Calls prepare on the session before its fields are read. The result is the new _id from
	 * SQLiteDatabase.insert, or -1 if the insert fails, for example when a not null column gets
	 * null.
	 */
	public long insertReport(ReportSession session) {
		session.prepare();
		ContentValues values = new ContentValues();
		values.put("report_session_GUID", session.sessionGuid);
		values.put("report_session_START_TIME", session.startTime);
		values.put("report_session_UTC", session.utc);
		values.put("report_session_APP_ID", session.appId);
		values.put("report_session_APP_NAME", session.appName);
		values.put("report_session_APP_VER", session.appVersion);
		values.put("report_session_SDK_VER", session.sdkVersion);
		values.put("report_session_UA", session.userAgent);
		values.put("report_session_PLATFORM", session.platform);
		values.put("logs_array", session.logsArray);
		values.put("crashes_array", session.crashesArray);

		return database.insert("reports12_queue", null, values);
	}

	/**
	 * True only when at least one row with that _id was removed.
	 */
	public boolean deleteReport(long rowId) {
		return database.delete("reports12_queue", "_id=" + rowId, null) > 0;
	}

	/**
	 * Returns every queued row in no set order, with _id as the last column, or null if the query
	 * throws. The caller owns the cursor and must close it.
	 */
	public Cursor getReports() {
		try {
			return database.query("reports12_queue", new String[] {
				"report_session_GUID",
				"report_session_START_TIME",
				"report_session_UTC",
				"report_session_APP_ID",
				"report_session_APP_NAME",
				"report_session_APP_VER",
				"report_session_SDK_VER",
				"report_session_UA",
				"report_session_PLATFORM",
				"logs_array",
				"crashes_array",
				"_id"
			}, null, null, null, null, null, null);
		} catch(Exception e) {
			e.getMessage();
		}
		return null;
	}

	/**
	 * Returns false when no row has this _id, the stored text is not a JSON array, or the update
	 * changes nothing.
	 */
	public boolean appendLog(long rowId, JSONObject log) {
		boolean result = false;
		JSONArray array = null;
		ContentValues report = null;

		Cursor cur = database.query("reports12_queue", new String[] {
			"logs_array",
			"_id"
		}, "_id=" + rowId, null, null, null, null, null);

		if(cur != null) {
			if(cur.getCount() > 0) {
				if(cur.moveToFirst()) {
					String logs_array = cur.getString(cur.getColumnIndex("logs_array"));
					// A null column is treated as an empty array, so the first append yields a
					// one-element array.
					if(logs_array == null) {logs_array = "[]";}

					try {
						array = new JSONArray(logs_array);
						array.put(log);

						report = new ContentValues();
						report.put("logs_array", array.toString());

						// The full array is written back. For example, a stored array of two logs
						// becomes three after this append.
						result = (database.update("reports12_queue", report, "_id=" + rowId, null ) > 0);
					} catch(JSONException jex) {
						if(cur != null) { cur.close(); cur = null; }
					} catch(Exception ex) {
						if(cur != null) { cur.close(); cur = null; }
					}
				}
			}
			// Closes the cursor on paths the catch blocks did not already close.
			if(cur != null) { cur.close(); cur = null; }
		}
		return result;
	}

	/**
	 * Same read, append and write-back as appendLog, applied to crashes_array. JSON and update
	 * errors are caught and give false, but an exception from the query itself reaches the caller.
	 */
	public boolean appendCrash(long rowId, JSONObject crash) throws Exception {
		boolean result = false;
		JSONArray array = null;
		ContentValues report = null;

		Cursor cur = database.query("reports12_queue", new String[] {
			"crashes_array",
			"_id"
		}, "_id=" + rowId, null, null, null, null, null);

		if(cur != null) {
			if(cur.getCount() > 0) {
				if(cur.moveToFirst()) {
					String crashes_array = cur.getString(cur.getColumnIndex("crashes_array"));
					if(crashes_array == null) {crashes_array = "[]";}

					try {
						array = new JSONArray(crashes_array);
						array.put(crash);

						report = new ContentValues();
						report.put("crashes_array", array.toString());
						result = (database.update("reports12_queue", report, "_id=" + rowId, null ) > 0);
					} catch(JSONException jex) {
						if(cur != null) { cur.close(); cur = null; }
					} catch(Exception ex) {
						if(cur != null) { cur.close(); cur = null; }
					}
				}
			}
			if(cur != null) { cur.close(); cur = null; }
		}
		return result;
	}
}
