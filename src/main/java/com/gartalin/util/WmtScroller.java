package com.gartalin.util;

import android.content.Context;
import android.widget.Scroller;

/**
 * A Scroller that can also bounce: an animated move by a distance from a start point.
 */
public class WmtScroller extends Scroller {

	private static final int BOUNCE_TIME = 300;

	public WmtScroller(Context context) {
		super(context);
	}

	public void bounce(float dx, int startX, float dy, int startY) {
		// Distances are rounded to whole pixels, so 12.6 becomes 13, and the scroll always lasts
		// 300 ms.
		startScroll(startX, startY, Math.round(dx), Math.round(dy), BOUNCE_TIME);
	}
}
