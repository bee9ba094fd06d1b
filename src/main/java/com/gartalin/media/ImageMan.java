/*
 * Decodes a bitmap from bytes, a file or a stream in two passes: the first reads only the
 * dimensions, sampleSize picks a power-of-two reduction from them, and the second decodes at that
 * reduction. A stream is first read fully into memory and then decoded as bytes.
 */
package com.gartalin.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images, scaled down by a power of two to about the size asked for (w and h above 0),
 * keeping their aspect ratio. Each returns null when the data cannot be decoded.
 */
public final class ImageMan {

	public static Bitmap loadMem(byte[] data, int offset, int length, int w, int h, int flags) {
		if (data == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The bounds-only pass fills outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeByteArray(data, offset, length, options);
			options.inSampleSize = sampleSize(options, w, h);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, offset, length, options);
		} catch (Throwable e) {
			return null;
		}
	}

	public static Bitmap loadFile(String path, int w, int h) {
		if (path == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = sampleSize(options, w, h);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Reads the stream to its end; the caller closes it.
	 */
	public static Bitmap loadInputStream(InputStream in, int w, int h, int flags) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16384];
			int n;
			// Buffers the whole stream before decoding, since both passes need the data.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			byte[] data = out.toByteArray();
			return loadMem(data, 0, data.length, w, h, flags);
		} catch (IOException e) {
			return null;
		}
	}

	/** Largest power of two that keeps the image at least w x h. */
	private static int sampleSize(BitmapFactory.Options options, int w, int h) {
		int sample = 1;
		// With no target or unreadable bounds, the image is decoded at full size.
		if (w > 0 && h > 0 && options.outWidth > 0 && options.outHeight > 0) {
			// Doubles while halving again still keeps both sides at or above the target: 4000x3000
			// for 1000x700 gives 2 (2000x1500), then 4 (1000x750), and stops before 8 (500 <
			// 1000), so about 1000x750 is decoded.
			while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
				sample *= 2;
			}
		}
		return sample;
	}
}
