/*
 * Read-only view of one photo that sets hold and grouping reads: file, type, pixel size, date,
 * location, thumbnail and colour index, plus rotation and deletion where the storage allows.
 */
package com.gartalin.data;

import android.net.Uri;

/**
 * One photo. Width and height are those of the stored pixels, before getRotation (clockwise
 * degrees) is applied.
 */
public abstract class MediaItem extends MediaObject {

	public MediaItem(Path path, long version) {
		super(path, version);
	}

	public abstract Uri getContentUri();

	public abstract String getFilePath();

	public abstract String getMimeType();

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract byte[] getThumbData();

	public abstract int getRotation();

	public abstract long getSize();

	/**
	 * Milliseconds; ClusterSet groups photos by the day of this value.
	 */
	public abstract long getDateInMs();

	public abstract String getName();

	public abstract String getDisplayName();

	public abstract int getColorMajorIndex();

	/**
	 * Writes latitude into latLong[0] and longitude into latLong[1]; 0 for no location.
	 */
	public abstract void getLatLong(double[] latLong);

	/**
	 * Turns the photo by degrees clockwise (its getRotation). An item that cannot store a rotation
	 * ignores it.
	 */
	public void rotate(int degrees) {
	}
}
