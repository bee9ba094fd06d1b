/*
 * Static helpers: a null bitmap constant, and a check that throws AssertionError on false whether
 * or not Java assertions are enabled.
 */
package com.gartalin.util;

import android.graphics.Bitmap;

public final class Utils {

	/** Given to Canvas.setBitmap to detach a canvas from the bitmap it drew into. */
	public static Bitmap s_nullBitmap = null;

	private Utils() {
	}

	public static void assertTrue(boolean cond) {
		if (!cond) {
			throw new AssertionError();
		}
	}
}
