/*
 * Decodes the resource as a bitmap; when that yields nothing, it draws the resource as a drawable
 * instead.
 */
package com.gartalin.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

/**
 * A drawable resource at its natural size.
 */
public class ResourceTexture extends Texture {
	private final int mResId;

	/** b is accepted for the callers' sake; every caller passes true. */
	public ResourceTexture(int drawableResId, boolean b) {
		mResId = drawableResId;
	}

	@Override
	protected Bitmap load(Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps the file's own pixel size instead of scaling it to the screen density.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), mResId, options);
		if (bitmap != null) {
			return bitmap;
		}
		// BitmapFactory returns null for resources that are not bitmap files, such as XML
		// drawables. Those are rendered at their intrinsic size, with a 1-pixel floor because
		// drawables without an intrinsic size report -1.
		Drawable d = context.getResources().getDrawable(mResId, null);
		return BitmapTexture.render(d, Math.max(1, d.getIntrinsicWidth()),
				Math.max(1, d.getIntrinsicHeight()));
	}
}
