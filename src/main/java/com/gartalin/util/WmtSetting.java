package com.gartalin.util;

import android.os.Environment;

/**
 * Storage settings of the device: the root folder of each storage device and which ones exist.
 */
public final class WmtSetting {

	private static final String[] DEFAULT_PATH = { null, "/mnt/sdcard", "/mnt/udisk" };

	/**
	 * Root folder of device dev (0 internal, 1 SD card, 2 USB disk). The Java system property
	 * photo.volume.N, when set, overrides it.
	 */
	public static String getVolumePath(int dev) {
		String path = System.getProperty("photo.volume." + dev);
		if (path != null) {
			return path;
		}
		if (dev == 0) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return dev > 0 && dev < DEFAULT_PATH.length ? DEFAULT_PATH[dev] : null;
	}

	public static boolean hasExtStorage() {
		return true;
	}

	public static boolean hasExtSdcard() {
		return true;
	}
}
