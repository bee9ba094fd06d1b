/*
 * Holds the fields of one locally stored photo and answers MediaItem's getters from them. A
 * subclass's updateFromCursor writes the fields, and since readers take no lock each field is
 * volatile, so a reader on another thread sees the latest write. Name lookups fall back from title
 * to display name to file name.
 */
package com.gartalin.data;

import java.io.File;

/**
 * A photo on local storage. The fields are filled from a host cursor row by updateFromCursor;
 * an item without a row keeps the defaults (size, date, rotation and location 0).
 */
public abstract class LocalMediaItem extends MediaItem {

	protected volatile String filePath;
	protected volatile String caption;
	protected volatile String displayName;
	protected volatile String mimeType;
	protected volatile long fileSize;
	protected volatile long dateTakenInMs;
	protected volatile int width;
	protected volatile int height;
	protected volatile int rotation;
	protected volatile double latitude;
	protected volatile double longitude;
	protected volatile int colorIndex;
	protected volatile int bucketId;

	public LocalMediaItem(Path path, long version) {
		super(path, version);
	}

	/**
	 * Copies one host cursor row into the fields. Returns true if anything changed.
	 */
	protected abstract boolean updateFromCursor(android.database.Cursor cursor);

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getRotation() {
		return rotation;
	}

	@Override
	public long getSize() {
		return fileSize;
	}

	@Override
	public long getDateInMs() {
		return dateTakenInMs;
	}

	/**
	 * The title, or else the file name.
	 */
	@Override
	public String getName() {
		String name = caption;
		return name != null ? name : getDisplayName();
	}

	/**
	 * The display name, or else the last segment of the file path; never null.
	 */
	@Override
	public String getDisplayName() {
		String name = displayName;
		if (name == null) {
			String path = getFilePath();
			// "/sdcard/DCIM/a.jpg" gives "a.jpg"; with no path the result is the empty string.
			name = path == null ? "" : new File(path).getName();
		}
		return name;
	}

	@Override
	public int getColorMajorIndex() {
		return colorIndex;
	}

	@Override
	public void getLatLong(double[] latLong) {
		// latLong must have at least two slots; the caller owns it.
		latLong[0] = latitude;
		latLong[1] = longitude;
	}
}
