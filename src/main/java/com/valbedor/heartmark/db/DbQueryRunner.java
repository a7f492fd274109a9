package com.valbedor.heartmark.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.valbedor.heartmark.application.AppContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import util.TimeUtil;

/**
 * Runs SQL on the app's local SQLite cache. Statements take their values as ? parameters;
 * exceptions from SQLite reach the caller.
 */
public class DbQueryRunner {

	/**
	 * Turns the current row of a query into one list element.
	 */
	public interface RowHandler {
		Object handle(Cursor c);
	}

	private static final String DB_NAME = "heartmark.db";
	private static final int DB_VERSION = 1;

	// Patient rows are kept per host (the doctor logged in); the server's PatientId names the
	// patient, so REPLACE refreshes the same host/patient row.
	private static final String CREATE_PATIENT = "CREATE TABLE Patient ("
			+ "HostUserId INTEGER, PatientId TEXT, OriginalId INTEGER, NickName TEXT, "
			+ "ProfilePictureThumbnailId TEXT, Age INTEGER, Gender INTEGER, Mobile INTEGER, "
			+ "LocationCode TEXT, Alpha TEXT, UpdateTime INTEGER, CreatedRelationTime TEXT, "
			+ "TagsJSON TEXT, Status INTEGER, JoinProductName TEXT, JoinProductIconId TEXT, "
			+ "PRIMARY KEY (HostUserId, PatientId))";

	// Doctor rows are kept per host (the patient logged in).
	private static final String CREATE_DOCTOR = "CREATE TABLE Doctor ("
			+ "HostUserId INTEGER, DoctorId TEXT, OriginalId INTEGER, NickName TEXT, "
			+ "ProfilePictureThumbnailId TEXT, Age INTEGER, Gender INTEGER, Mobile INTEGER, "
			+ "LocationCode TEXT, Alpha TEXT, UpdateTime INTEGER, HospitialName TEXT, "
			+ "DeptmentName TEXT, JobTitle TEXT, TeachingTitle TEXT, Status INTEGER, "
			+ "CreatedRelationTime TEXT, ServiceProductId INTEGER, ServiceProductName TEXT, "
			+ "ServiceProductIconId TEXT, "
			+ "PRIMARY KEY (HostUserId, DoctorId))";

	// Notices are kept per host (the patient logged in).
	private static final String CREATE_NOTICE = "CREATE TABLE Notice ("
			+ "HostID TEXT, NoticeID INTEGER, DoctorID INTEGER, DoctorName TEXT, Content TEXT, "
			+ "RecordCreateTime TEXT, UniqueID TEXT, SynTime TEXT, "
			+ "PRIMARY KEY (HostID, NoticeID))";

	// A tag added locally gets its TagId from the database.
	private static final String CREATE_TAG = "CREATE TABLE Tag ("
			+ "TagId INTEGER PRIMARY KEY AUTOINCREMENT, CreatorId INTEGER, CreatedTime TEXT, "
			+ "TagText TEXT, IsDeleted TEXT, TaggedUserCount INTEGER)";

	// One chat session per host and peer.
	private static final String CREATE_CHAT_SESSION = "CREATE TABLE ChatSession ("
			+ "SessionId INTEGER PRIMARY KEY AUTOINCREMENT, HostId INTEGER, PeerId INTEGER, "
			+ "PeerName TEXT, PeerProfilePicId TEXT, LastMsgContent TEXT DEFAULT '', "
			+ "LastMsgTime TEXT, NewMsgCount INTEGER DEFAULT 0, "
			+ "UNIQUE (HostId, PeerId))";

	private static class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context) {
			// onCreate runs only when no database file exists. Changing a CREATE statement affects
			// new installs only, and raising DB_VERSION only calls onUpgrade.
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_PATIENT);
			db.execSQL(CREATE_DOCTOR);
			db.execSQL(CREATE_NOTICE);
			db.execSQL(CREATE_TAG);
			db.execSQL(CREATE_CHAT_SESSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Replaced whenever the application object changes. Access is synchronised through
	 * getInstance.
	 */
	private static DbQueryRunner instance;

	private final Context context;
	private final DbHelper helper;

	private DbQueryRunner(Context context) {
		this.context = context;
		this.helper = new DbHelper(context);
	}

	/**
	 * The runner of the current application object; a new application (as each Robolectric test
	 * starts one) gets a new runner on its own database.
	 */
	public static synchronized DbQueryRunner getInstance() {
		AppContext appContext = AppContext.getAppContext();
		// The context is compared by identity, so a new application object always gets a new
		// runner and helper.
		if (instance == null || instance.context != appContext) {
			instance = new DbQueryRunner(appContext);
		}
		return instance;
	}

	private SQLiteDatabase getDatabase() {
		// The helper keeps the opened database. The first call opens it and, on a new install,
		// runs onCreate.
		return helper.getWritableDatabase();
	}

	public void beginTransaction() {
		getDatabase().beginTransaction();
	}

	public void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}

	public void endTransaction() {
		getDatabase().endTransaction();
	}

	/**
	 * Runs an INSERT, REPLACE, UPDATE or DELETE and returns the number of rows changed; an
	 * INSERT or REPLACE counts as one row. Dates are stored as UTC text (TimeUtil), booleans as
	 * "true"/"false".
	 */
	public int update(String sql, Object[] params) {
		SQLiteStatement statement = getDatabase().compileStatement(sql);
		try {
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					// SQLite parameter indexes start at 1, so the first ? gets params[0].
					bind(statement, i + 1, params[i]);
				}
			}
			// The verb is read from the trimmed, upper-cased text. "insert or replace" starts with
			// INSERT and is counted as an insert.
			String verb = sql.trim().toUpperCase();
			if (verb.startsWith("INSERT") || verb.startsWith("REPLACE")) {
				// executeInsert returns -1 when no row was inserted, which counts as 0 rows.
				return statement.executeInsert() == -1 ? 0 : 1;
			}
			return statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
	}

	private void bind(SQLiteStatement statement, int index, Object value) {
		if (value == null) {
			statement.bindNull(index);
		} else if (value instanceof Long || value instanceof Integer
				|| value instanceof Short || value instanceof Byte) {
			// Every integral box is bound as a 64-bit long.
			statement.bindLong(index, ((Number) value).longValue());
		} else if (value instanceof Double || value instanceof Float) {
			statement.bindDouble(index, ((Number) value).doubleValue());
		} else if (value instanceof Date) {
			// Dates are stored as text in the form TimeUtil writes, in UTC.
			statement.bindString(index, TimeUtil.formatToUtcDateTime((Date) value));
		} else if (value instanceof byte[]) {
			statement.bindBlob(index, (byte[]) value);
		} else {
			// Anything else is bound as its toString. For example, Boolean.TRUE is stored as
			// "true".
			statement.bindString(index, value.toString());
		}
	}

	/**
	 * Runs a SELECT and returns what the handler makes of each row, in row order; a null from
	 * the handler is left out. No rows give an empty list.
	 */
	public List query(String sql, RowHandler handler, String[] params) {
		List<Object> result = new ArrayList<Object>();
		// params may be null when the SQL has no ? marks.
		Cursor cursor = getDatabase().rawQuery(sql, params);
		try {
			while (cursor.moveToNext()) {
				Object row = handler.handle(cursor);
				if (row != null) {
					result.add(row);
				}
			}
		} finally {
			// The cursor is closed even when the row handler throws.
			cursor.close();
		}
		return result;
	}
}
