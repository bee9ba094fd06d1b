/*
 * Stand-in for the device's wallpaper service, which Robolectric 4.18.1 cannot serve on SDK 35 (its
 * own WallpaperManager shadow names android.app.wallpaper.WallpaperDescription, a class of SDK 36,
 * so the manager fails to load): a shadow of WallpaperManager that answers the desired wallpaper
 * size the way the device's launcher asks for it, a scrolling wallpaper twice the screen's width
 * and the screen's height, and keeps the last bitmap set as the wallpaper.
 */
package com.gartalin.stub;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {

	/** The wallpaper last set, or null. */
	public static Bitmap sBitmap;

	@Implementation
	protected int setBitmap(Bitmap bitmap, Rect crop, boolean backup, int which) {
		// The crop, backup and which arguments are ignored, and the result is always 1.
		// WallpaperManager instead applies them and returns the id that the wallpaper service
		// assigns.
		sBitmap = bitmap;
		return 1;
	}

	@Implementation
	protected int getDesiredMinimumWidth() {
		return 2 * screen().widthPixels;
	}

	@Implementation
	protected int getDesiredMinimumHeight() {
		return screen().heightPixels;
	}

	private static DisplayMetrics screen() {
		return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
	}
}
