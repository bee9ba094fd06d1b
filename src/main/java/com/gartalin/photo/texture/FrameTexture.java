/*
 * Builds a placeholder bitmap of a fixed size when the texture is loaded: gray everywhere, then a
 * dark gray rectangle inset by the border, so a gray frame of that width remains around it.
 */
package com.gartalin.photo.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.gartalin.opengl.Texture;

/**
 * The placeholder of a cell whose picture is not ready: a dark cell with a light border of
 * the given width.
 */
public class FrameTexture extends Texture {
	private final int mFrameWidth;
	private final int mFrameHeight;
	private final int mBorder;

	public FrameTexture(float width, float height, int border) {
		// Rounded and kept at least 1, since a bitmap needs positive sides: 0.4 becomes 1.
		mFrameWidth = Math.max(1, Math.round(width));
		mFrameHeight = Math.max(1, Math.round(height));
		mBorder = border;
	}

	@Override
	protected Bitmap load(Context context) {
		Bitmap bitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.GRAY);
		Paint paint = new Paint();
		paint.setColor(Color.DKGRAY);
		// For 100x60 with border 2 the dark rectangle is (2,2)-(98,58); a border of 0 leaves no
		// frame visible.
		canvas.drawRect(mBorder, mBorder, mFrameWidth - mBorder, mFrameHeight - mBorder, paint);
		return bitmap;
	}
}
