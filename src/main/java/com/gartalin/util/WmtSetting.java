/*
 * Maps device indexes to folders, with a system property taking precedence over the built-in path.
 * It reports external storage as present when device 1 or 2 is an existing directory.
 */
package com.gartalin.util;

import android.os.Environment;

import java.io.File;

/**
 * The storage devices of the player: 0 internal storage, 1 SD card, 2 USB disk. The Java system
 * property photo.volume.N points device N at another folder.
 */
public final class WmtSetting {

	private static final String[] VOLUMES = { null, "/mnt/sdcard", "/mnt/udisk" };

	private WmtSetting() {
	}

	public static String getVolumePath(int dev) {
		String path = System.getProperty("photo.volume." + dev);
		if (path != null) {
			return path;
		}
		// Device 0 is whatever Environment reports as external storage; devices 1 and 2 use fixed
		// paths.
		return dev == 0 ? Environment.getExternalStorageDirectory().getPath() : VOLUMES[dev];
	}

	public static boolean hasExtStorage() {
		return hasExtSdcard() || new File(getVolumePath(2)).isDirectory();
	}

	public static boolean hasExtSdcard() {
		return new File(getVolumePath(1)).isDirectory();
	}
}
