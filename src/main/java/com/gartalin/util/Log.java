/*
 * Passes debug and info messages straight to android.util.Log and returns what it returns.
 */
package com.gartalin.util;

/**
 * The gallery's log, passed on to android.util.Log.
 */
public final class Log {

	private Log() {
	}

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}
}
