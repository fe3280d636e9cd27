// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm;

import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.orm.androrm.statement.SelectStatement;

/** The one shared access to the database named by setDatabaseName. */
public class DatabaseAdapter {
	private static String sName;
	private static DatabaseAdapter sInstance;

	private final DatabaseHelper mHelper;

	private DatabaseAdapter(Context context, String name) {
		mHelper = new DatabaseHelper(context, name);
	}

	public static synchronized void setDatabaseName(String name) {
		sName = name;
	}

	public static synchronized DatabaseAdapter getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance != null && sInstance.mHelper.mContext != app)
			DestroyInstance(context);
		if (sInstance == null)
			sInstance = new DatabaseAdapter(app, sName);
		return sInstance;
	}

	/** Switches to the named file if it changed; the version is checked on the next use. */
	public static synchronized DatabaseAdapter getInstance(Context context, int version,
			DatabaseHelper.DatabaseUpgradeIntf upgrade) {
		if (sInstance != null && !sInstance.mHelper.mName.equals(sName))
			DestroyInstance(context);
		DatabaseAdapter adapter = getInstance(context);
		adapter.mHelper.mUpgrade = upgrade;
		adapter.mHelper.mVersion = version;
		return adapter;
	}

	public static synchronized void DestroyInstance(Context context) {
		if (sInstance != null)
			sInstance.mHelper.close();
		sInstance = null;
	}

	public DatabaseHelper getDBHelper() {
		return mHelper;
	}

	public void setModels(List<Class<? extends Model>> models) {
		mHelper.addModels(models);
	}

	public void open() {
		mHelper.db();
	}

	/** Callers nest open/close and share this instance across threads: the connection stays open until DestroyInstance. */
	public void close() {
	}

	public Cursor query(SelectStatement select) {
		return mHelper.db().rawQuery(select.toString(), select.getArgs());
	}

	public Cursor query(String sql) {
		return mHelper.db().rawQuery(sql, null);
	}

	public void exec(String sql) {
		mHelper.db().execSQL(sql);
	}

	/** Deletes the rows matching where, or all rows when it is null. */
	public int delete(String table, Where where) {
		return mHelper.db().delete(table, where == null ? null : where.toString(), where == null ? null : where.getArgs());
	}

	/** Updates the rows matching where; inserts the values when none match. */
	public synchronized void doInsertOrUpdate(String table, ContentValues values, Where where) {
		SQLiteDatabase db = mHelper.db();
		if (db.update(table, values, where.toString(), where.getArgs()) == 0)
			db.insert(table, null, values);
	}
}
