// Stand-in for the app's ORM library com.orm.androrm, written from the app's calls.
package com.orm.androrm;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.orm.androrm.field.DataField;

/** Holds the one connection to a database file, its model tables and its version. */
public class DatabaseHelper {
	public interface DatabaseUpgradeIntf {
		boolean doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	final Context mContext;
	final String mName;
	volatile int mVersion;
	volatile DatabaseUpgradeIntf mUpgrade;
	private final Set<Class<? extends Model>> mModels = new LinkedHashSet<Class<? extends Model>>();
	private SQLiteDatabase mDb;
	private int mCheckedVersion;

	DatabaseHelper(Context context, String name) {
		mContext = context;
		mName = name;
	}

	/** Opens the file if needed; a new file gets the tables, an older version goes to the upgrade callback. */
	synchronized SQLiteDatabase db() {
		if (mDb == null)
			mDb = mContext.openOrCreateDatabase(mName, Context.MODE_PRIVATE, null);
		if (mVersion > 0 && mVersion != mCheckedVersion) {
			int old = mDb.getVersion();
			if (old != mVersion) {
				mDb.beginTransaction();
				try {
					if (old == 0)
						onCreate(mDb);
					else if (mUpgrade != null)
						mUpgrade.doUpgrade(mDb, old, mVersion);
					mDb.setVersion(mVersion);
					mDb.setTransactionSuccessful();
				} finally {
					mDb.endTransaction();
				}
			}
			mCheckedVersion = mVersion;
		}
		return mDb;
	}

	synchronized void addModels(List<Class<? extends Model>> models) {
		mModels.addAll(models);
		SQLiteDatabase db = db();
		for (Class<? extends Model> model : models)
			create(db, model);
	}

	synchronized void close() {
		if (mDb != null)
			mDb.close();
		mDb = null;
	}

	public void onCreate(SQLiteDatabase db) {
		for (Class<? extends Model> model : mModels)
			create(db, model);
	}

	public void drop(SQLiteDatabase db) {
		for (Class<? extends Model> model : mModels)
			db.execSQL("DROP TABLE IF EXISTS `" + DatabaseBuilder.getTableName(model) + "`");
	}

	private static void create(SQLiteDatabase db, Class<? extends Model> model) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `" + DatabaseBuilder.getTableName(model)
				+ "` (`" + Model.PK + "` integer PRIMARY KEY AUTOINCREMENT");
		try {
			for (Map.Entry<String, DataField<?>> column : Model.columns(model.getDeclaredConstructor().newInstance()).entrySet())
				sql.append(", `").append(column.getKey()).append("` ").append(column.getValue().getType());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		db.execSQL(sql.append(")").toString());
	}
}
