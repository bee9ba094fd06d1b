/*
 * Stand-in for the device's wallpaper service: a shadow of WallpaperManager that keeps the last
 * bitmap set as the wallpaper. Robolectric's own wallpaper shadow cannot load on SDK 35 (it names
 * android.app.wallpaper.WallpaperDescription, added in 36).
 */
package com.gartalin.stub;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {

	/** The wallpaper last set, or null. */
	public static Bitmap sBitmap;

	@Implementation
	protected int setBitmap(Bitmap bitmap, Rect crop, boolean backup, int which) {
		sBitmap = bitmap;
		return 1;
	}
}
