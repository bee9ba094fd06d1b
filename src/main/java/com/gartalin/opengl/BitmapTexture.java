/*
 * Rasterises a drawable resource into a bitmap of a fixed size when the TextureManager asks the
 * texture to load. The static render helper is also used by ResourceTexture.
 */
package com.gartalin.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A drawable resource drawn at a given size.
 */
public class BitmapTexture extends Texture {
	private final int mResId;
	private final int mDrawWidth;
	private final int mDrawHeight;

	public BitmapTexture(int drawableResId, int width, int height) {
		mResId = drawableResId;
		mDrawWidth = width;
		mDrawHeight = height;
	}

	@Override
	protected Bitmap load(Context context) {
		// The drawable is stretched to exactly the given size, whatever its own aspect ratio.
		return render(context.getResources().getDrawable(mResId, null), mDrawWidth, mDrawHeight);
	}

	static Bitmap render(Drawable d, int width, int height) {
		// Sizes below 1 become 1, because createBitmap rejects zero or negative sizes.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
				Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		d.draw(new Canvas(bitmap));
		return bitmap;
	}
}
