/*
 * Decodes a thumbnail bitmap for a media item. Embedded thumbnail bytes are preferred and are
 * rotated by the item's rotation. Otherwise the image is decoded from the file path, the content
 * resolver or an HTTP URL, bounded by mItemWidth×mItemHeight. load returns null when there is no
 * item or every decode attempt fails.
 */
package com.gartalin.photo.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import com.gartalin.data.MediaItem;
import com.gartalin.media.ImageMan;
import com.gartalin.opengl.Texture;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ThumbTexture extends Texture {
    private static final String TAG = "ThumbTexture";

	private MediaItem mMediaItem;
	/**
	 * Decode bounds, 200x200 unless the three-argument constructor supplies a size; they are not
	 * applied to embedded thumbnail bytes.
	 */
	private int mItemWidth = 200;
	private int mItemHeight = 200;
	/**
	 * Passed unchanged to ImageMan.loadInputStream on the resolver and HTTP branches only.
	 */
	private static final int decodeFlags = 278;
	
	public ThumbTexture(MediaItem item) {
		mMediaItem = item;
	}

	public ThumbTexture(MediaItem item, int width, int height) {
		mMediaItem = item;
		mItemWidth = width;
		mItemHeight = height;
	}

	public int getItemWidth() {
		return mItemWidth;
	}

	public int getItemHeight() {
		return mItemHeight;
	}

	@Override
	protected Bitmap load(Context context) {
		Bitmap bitmap = null;
		if (mMediaItem != null) {
			byte[] thumbData = mMediaItem.getThumbData();
			if (thumbData != null) {
				bitmap = ImageMan.loadMem(thumbData, 0,
						thumbData.length, 0, 0, 1);

				// Rotation is applied only on this embedded-bytes path; bitmaps decoded from a
				// file or a stream are returned unrotated.
				if (mMediaItem.getRotation() != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(mMediaItem.getRotation());

					Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap
							.getWidth(), bitmap.getHeight(), matrix, true);
					bitmap.recycle();
					bitmap = bmp;
				}

			} else {
				Uri uri = mMediaItem.getContentUri();
					// True when the scheme is a prefix of "file"; the path comes from the item's
					// getFilePath, not from the URI.
					if ("file".startsWith(uri.getScheme())) {
						bitmap = ImageMan.loadFile(mMediaItem.getFilePath(),
								mItemWidth, mItemHeight);
					} else {
						if ("content".equals(uri.getScheme())) {
							try (InputStream in = context
										.getContentResolver().openInputStream(
												uri)) {
								bitmap = ImageMan.loadInputStream(
										in, mItemWidth, mItemHeight, decodeFlags);
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							try {
								URL url = new URL(uri.toString());
								HttpURLConnection conn = (HttpURLConnection) url
										.openConnection();
								conn.setDoInput(true);
								conn.connect();
								InputStream is = conn.getInputStream();
								bitmap = ImageMan.loadInputStream(
										is, mItemWidth, mItemHeight, decodeFlags);
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

				}
			}
		return bitmap;
	}
}
