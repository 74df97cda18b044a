/*
 * Wraps one SQLite database that DBHelper opens with the name and version from Configuration. The
 * constructor opens it writable at once, and every method shares that handle until close releases
 * the helper. queryList builds one new object per row by reflection. insert, delete and update
 * hand their arguments to SQLiteDatabase and return its row id or row count.
 */
package com.brinotix.ipcamera.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Table access over DBHelper. queryList sets each column on the field of the same name.
 */
public class BaseDao<T> {
	private DBHelper helper;
	private SQLiteDatabase db;

	public BaseDao(Context mContext) {
		helper = new DBHelper(mContext, Configuration.DB_NAME, null,
				Configuration.DB_VERSION);
		db = helper.getWritableDatabase();
	}

	public List<T> queryList(Class<T> clazz, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.query(table, columns, selection, selectionArgs,
				groupBy, having, orderBy);
		try {
			while (cursor.moveToNext()) {
				// T needs a no-argument constructor that can be reached. Otherwise newInstance
				// throws, and the error leaves this method wrapped in a RuntimeException.
				T item = clazz.newInstance();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Each column in the result must match a field declared on T itself, not an
					// inherited one. Otherwise NoSuchFieldException ends the whole query as a
					// RuntimeException.
					Field field = clazz.getDeclaredField(cursor.getColumnName(i));
					field.setAccessible(true);
					// int fields are filled with getInt. Every other field type is given the
					// column as a String.
					if (field.getType() == int.class) {
						field.setInt(item, cursor.getInt(i));
					} else {
						field.set(item, cursor.getString(i));
					}
				}
				list.add(item);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	/** Throws SQLiteConstraintException when a unique column repeats. */
	public long insert(String table, ContentValues values) {
		return db.insertOrThrow(table, null, values);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public void close() {
		helper.close();
	}
}
