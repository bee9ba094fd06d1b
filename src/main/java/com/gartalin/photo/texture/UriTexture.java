/*
 * Decodes an image from a URI in two passes through the content resolver. A bounds-only pass reads
 * its size, and a second pass decodes it subsampled by a power of two and scales it down to fit
 * the bound. load uses a 1024 bound; MediaItemTexture calls decode with its own.
 */
package com.gartalin.photo.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.gartalin.opengl.Texture;

import java.io.IOException;
import java.io.InputStream;

/**
 * The picture at a file: or content: URI, decoded to fit 1024x1024.
 */
public class UriTexture extends Texture {
	static final int MAX_SIZE = 1024;

	private final Uri mUri;

	public UriTexture(Uri uri) {
		mUri = uri;
	}

	@Override
	protected Bitmap load(Context context) {
		return decode(context, mUri, MAX_SIZE, MAX_SIZE);
	}

	/** Decodes uri with the largest power-of-two reduction that still covers width x height. */
	static Bitmap decode(Context context, Uri uri, int width, int height) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeStream(context, uri, options);
			// A stream that is not an image leaves the sizes non-positive, so null is returned
			// before the real decode.
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int sample = 1;
			// Doubles while either side, halved once more, would still reach the bound; for
			// 4000x3000 into 1024x1024 it stops at 2, since 4000/4 = 1000 and 3000/4 = 750 fall
			// short.
			while (options.outWidth / (sample * 2) >= width
					|| options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			Bitmap bitmap = decodeStream(context, uri, options);
			if (bitmap == null) {
				return null;
			}
			// Never above 1, so smaller images are not enlarged; the 2000x1500 sample above gets
			// 0.512 and becomes 1024x768.
			float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(),
					(float) height / bitmap.getHeight()));
			if (scale < 1f) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
						Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
				bitmap.recycle();
				bitmap = scaled;
			}
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Opens a fresh stream for each pass; a null stream gives null.
	 */
	private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options)
			throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
