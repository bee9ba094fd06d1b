/*
 * Decodes a media item's content URI through UriTexture.decode within the given bound. When the
 * item has a rotation, it then turns the bitmap by it and frees the unturned copy. A failed decode
 * gives null.
 */
package com.gartalin.photo.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.gartalin.data.MediaItem;
import com.gartalin.opengl.Texture;

/**
 * The full picture of a media item, decoded to fit the given unrotated size (1024x1024 by
 * default), then turned by the item's rotation.
 */
public class MediaItemTexture extends Texture {
	private final MediaItem mItem;
	private final int mMaxWidth;
	private final int mMaxHeight;

	public MediaItemTexture(MediaItem item) {
		this(item, UriTexture.MAX_SIZE, UriTexture.MAX_SIZE);
	}

	public MediaItemTexture(MediaItem item, int width, int height) {
		mItem = item;
		mMaxWidth = width;
		mMaxHeight = height;
	}

	@Override
	protected Bitmap load(Context context) {
		int rotation = mItem.getRotation();
		// The bound is in the stored (unrotated) orientation; the turn comes after.
		Bitmap bitmap = UriTexture.decode(context, mItem.getContentUri(), mMaxWidth, mMaxHeight);
		// rotation % 360 is 0 for 0, 360 or -360, so those return the decoded bitmap as is.
		if (bitmap == null || rotation % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);
		// createBitmap may hand back the source itself, which must then not be recycled; otherwise
		// the source is freed and only the turned copy is kept.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}
}
