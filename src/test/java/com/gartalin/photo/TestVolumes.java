/*
 * Gives every test the same three device folders under the temp directory, emptied and
 * re-registered through system properties on each reset so that tests start with no files left by
 * earlier ones.
 */
package com.gartalin.photo;

import java.io.File;

/**
 * The volume folders every test uses. They keep their paths through the whole test run, because
 * the gallery reads them into statics once (PhotoMainActivity.VOLUME_PATHS, PhotoActionBar's
 * storage flags) and Robolectric keeps statics from one test to the next.
 */
public final class TestVolumes {

	/**
	 * The process id in the folder name keeps test JVMs running at the same time from sharing or
	 * deleting each other's folders.
	 */
	private static final File ROOT = new File(System.getProperty("java.io.tmpdir"),
			"photo-volumes-" + ProcessHandle.current().pid());

	private TestVolumes() {
	}

	/** Empties the folders of devices 0 (local), 1 (sdcard) and 2 (udisk), and points the gallery at them. */
	public static File[] reset() {
		String[] names = { "local", "sdcard", "udisk" };
		File[] volumes = new File[3];
		for (int dev = 0; dev < 3; dev++) {
			volumes[dev] = new File(ROOT, names[dev]);
			// Deletes depth first, since File.delete only removes a folder once it is empty.
			delete(volumes[dev]);
			volumes[dev].mkdirs();
			// The property index matches the device number, so photo.volume.0 names the local
			// folder.
			System.setProperty("photo.volume." + dev, volumes[dev].getPath());
		}
		return volumes;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
