/*
 * Caches downloaded images by URL in the display_image table of the database from
 * AppContext.getSharedDB(). A caller sets imageUrl and image, then calls insert; reads pass the
 * URL to getImageBitmap.
 */
package com.elrolix.igshoutoutapp.ds;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.db.DbDataSource;

/**
 * A row of the image cache: an image URL and the bytes of the image fetched from it, kept in the
 * shared database.
 */
public class DisplayImage {

	private String imageUrl;
	private byte[] image;

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	private SQLiteDatabase getDB() {
		return AppContext.getSharedDB();
	}

	public void insert() {
		ContentValues values = new ContentValues();
		values.put(DbDataSource.COLUMN_IMAGE_URL, imageUrl);
		values.put(DbDataSource.COLUMN_IMAGE, image);
		// There is no check for an existing row, so a URL inserted twice has two rows;
		// getImageBitmap reads the newer one and deleteRowForImageUrl removes both.
		getDB().insert(DbDataSource.TABLE_DISPLAY_IMAGE, null, values);
	}

	/**
	 * Empties the cache.
	 */
	public void delete() {
		getDB().delete(DbDataSource.TABLE_DISPLAY_IMAGE, null, null);
	}

	public void deleteRowForImageUrl(String url) {
		// The URL is bound as a parameter, so quotes in it need no escaping.
		getDB().delete(DbDataSource.TABLE_DISPLAY_IMAGE, DbDataSource.COLUMN_IMAGE_URL + " = ?",
				new String[] { url });
	}

	/**
	 * The image stored last for the URL, or null when none is stored or it does not decode.
	 */
	public Bitmap getImageBitmap(String url) {
		Bitmap bitmap = null;
		Cursor cursor = getDB().query(DbDataSource.TABLE_DISPLAY_IMAGE,
				new String[] { DbDataSource.COLUMN_IMAGE }, DbDataSource.COLUMN_IMAGE_URL + " = ?",
				new String[] { url }, null, null, DbDataSource.COLUMN_ID + " DESC", "1");
		try {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				byte[] bytes = cursor.getBlob(0);
				// decodeByteArray returns null for bytes that are not an image.
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		} finally {
			cursor.close();
		}
		return bitmap;
	}
}
