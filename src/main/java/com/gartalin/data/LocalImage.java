/*
 * Keeps one provider photo row in memory: DataManager passes cursors built with PROJECTION to
 * updateFromCursor, which refreshes the fields only when the row differs, while thumbnail, delete
 * and rotate go straight to the row's own URI. Writes through the provider reach DataManager's
 * observer, which marks the device's sets for reload.
 */
package com.gartalin.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;

/**
 * A photo that is a row of the device's media provider (content://media/VOLUME/images/media/ID).
 */
final class LocalImage extends LocalMediaItem {

	/**
	 * Column order is fixed: updateFromCursor reads each field by its index here, so adding or
	 * moving a column means changing both.
	 */
	static final String[] PROJECTION = { "_id", "_data", "_display_name", "title", "mime_type",
			"_size", "datetaken", "width", "height", "orientation", "latitude", "longitude",
			"bucket_id", "bucket_display_name", "color_index", "tags", "people" };

	private final DataManager mDataManager;
	final int mDev;
	private final Uri mUri;
	/**
	 * Last row read, used only to tell whether a new row changed anything.
	 */
	private Object[] mRow;
	volatile String tags;
	volatile String people;
	volatile String bucketName;

	LocalImage(DataManager dataManager, Path path, int dev, long id) {
		super(path, nextVersionNumber());
		mDataManager = dataManager;
		mDev = dev;
		mUri = Uri.withAppendedPath(DataManager.getImagesUri(dev), String.valueOf(id));
	}

	@Override
	protected synchronized boolean updateFromCursor(Cursor cursor) {
		Object[] row = new Object[PROJECTION.length];
		for (int i = 0; i < row.length; i++) {
			// Floating columns are kept as Double and the rest as strings, so equal rows compare
			// equal with Arrays.equals; the first row always differs from the null mRow.
			row[i] = cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT ? (Object) cursor.getDouble(i)
					: cursor.getString(i);
		}
		if (Arrays.equals(row, mRow)) {
			return false;
		}
		mRow = row;
		filePath = cursor.getString(1);
		displayName = cursor.getString(2);
		caption = cursor.getString(3);
		mimeType = cursor.getString(4);
		fileSize = cursor.getLong(5);
		dateTakenInMs = cursor.getLong(6);
		width = cursor.getInt(7);
		height = cursor.getInt(8);
		rotation = cursor.getInt(9);
		latitude = cursor.getDouble(10);
		longitude = cursor.getDouble(11);
		bucketId = cursor.getInt(12);
		bucketName = cursor.getString(13);
		colorIndex = cursor.getInt(14);
		tags = cursor.getString(15);
		people = cursor.getString(16);
		return true;
	}

	@Override
	public Uri getContentUri() {
		return mUri;
	}

	@Override
	public byte[] getThumbData() {
		Cursor c = mDataManager.getContentResolver().query(mUri, new String[] { "thumb_data" },
				null, null, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getBlob(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Removes the row and the file.
	 */
	@Override
	public void delete() {
		mDataManager.getContentResolver().delete(mUri, null, null);
	}

	/**
	 * Stores the new orientation on the host, which tells the sets' listeners.
	 */
	@Override
	public void rotate(int degrees) {
		// Wraps into 0..359: rotation 90 turned by -180 gives -90 % 360 = -90, then +360 and % 360
		// give 270.
		int r = ((rotation + degrees) % 360 + 360) % 360;
		ContentValues values = new ContentValues();
		values.put("orientation", r);
		mDataManager.getContentResolver().update(mUri, values, null, null);
		// Set locally too, so getRotation is right before the provider change comes back as a
		// reload.
		rotation = r;
	}
}
