/*
 * Wraps a SQLiteOpenHelper for igshoutout.db. Construct it, call open() once, then hand
 * getSQLiteDatabase() to the code that reads and writes the display_image table. The table and
 * column names are public constants so queries can be built from them.
 */
package com.elrolix.igshoutoutapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, which holds the image cache table.
 */
public class DbDataSource {

	public static final String TABLE_DISPLAY_IMAGE = "display_image";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_IMAGE_URL = "image_url";
	public static final String COLUMN_IMAGE = "image";

	private static final String DATABASE_NAME = "igshoutout.db";
	private static final int DATABASE_VERSION = 1;

	private DbHelper mDbHelper;
	private SQLiteDatabase mDatabase;

	public DbDataSource(Context context) {
		mDbHelper = new DbHelper(context);
	}

	public void open() {
		// getWritableDatabase creates the file and runs onCreate on first use; getSQLiteDatabase
		// returns null until this has run.
		mDatabase = mDbHelper.getWritableDatabase();
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return mDatabase;
	}

	private static class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_DISPLAY_IMAGE + " ("
					+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_IMAGE_URL + " TEXT, "
					+ COLUMN_IMAGE + " BLOB)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table, and every cached image with it, before
			// recreating it.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DISPLAY_IMAGE);
			onCreate(db);
		}
	}
}
