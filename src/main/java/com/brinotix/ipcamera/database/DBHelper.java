/*
 * Builds and migrates the SQLite database from SQL scripts stored under the schema assets folder.
 * On creation only the devices script runs. On upgrade, one script runs per version step, in
 * order, with each name built from the two version numbers. executeSchema reads a script line by
 * line and executes each statement once a line ends with a semicolon.
 */
package com.brinotix.ipcamera.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DBHelper extends SQLiteOpenHelper {

	private Context mContext;

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("DBHelper", "#############数据库创建了##############:" + Configuration.DB_VERSION);
		executeSchema(db, Configuration.DB_TABLENAME_DEVICES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("DBHelper", "#############数据库升级了##############:" + Configuration.DB_VERSION);
		if(newVersion > oldVersion) {
			int changeCnt = newVersion - oldVersion;
			for (int i = 0 ; i < changeCnt ; i++) {
				// Example: an upgrade from 1 to 3 runs update1_2.sql and then update2_3.sql.
				String schemaName = "update" + (oldVersion + i)  + "_" + (oldVersion + i + 1) + ".sql";
				executeSchema(db, schemaName);
			}
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("DBHelper", "#############数据库降级了##############：" + Configuration.DB_VERSION);
		super.onDowngrade(db, oldVersion, newVersion);
	}

	/**
	 * Will execute Schema file.
	 * 
	 * @param db
	 *            database.
	 * @param schemaVersion
	 *            sql schema file name.
	 */
	private void executeSchema(SQLiteDatabase db, String schemaVersion) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(mContext
					.getAssets().open(
							Configuration.DB_PATH + "/" + schemaVersion)));

			String line = null;
			String sql = "";
			while ((line = reader.readLine()) != null) {
				// Lines are joined with no separator, so a statement split across lines needs
				// whitespace at a line's end or start to keep its tokens apart.
				sql += line;
				// execute after find end flag ';'
				if (line.trim().endsWith(";")) {
					// delete the flag.
					sql = sql.replace(";", "");
					db.execSQL(sql);
					sql = "";
				}
			}
		} catch (IOException ex) {
			// A missing or unreadable script is only logged, and any statements already executed
			// stay applied.
			Log.e("db-error", ex.toString());
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				Log.e("db-error", ex.toString());
			}
		}
	}
}
