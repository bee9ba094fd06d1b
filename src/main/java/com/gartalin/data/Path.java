/*
 * Interns path strings so one string has one Path, which can then serve as a lock and as a weak
 * slot for the object it names. sPaths guards both the table and each slot; entries are never
 * removed.
 */
package com.gartalin.data;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Name of a media object, in the form "/seg/seg/...". Instances are interned: equal strings give
 * the same Path, which keeps a weak reference to the object built for it. A filesystem path is a
 * valid Path, and getParent drops the last segment.
 */
public final class Path {

	private static final HashMap<String, Path> sPaths = new HashMap<String, Path>();

	private final String mString;
	private WeakReference<MediaObject> mObject;

	private Path(String s) {
		mString = s;
	}

	public static Path fromString(String s) {
		if (s == null) {
			return null;
		}
		synchronized (sPaths) {
			Path path = sPaths.get(s);
			if (path == null) {
				path = new Path(s);
				sPaths.put(s, path);
			}
			return path;
		}
	}

	/**
	 * The object registered on this path, or null if none is alive.
	 */
	public MediaObject getObject() {
		synchronized (sPaths) {
			return mObject == null ? null : mObject.get();
		}
	}

	void setObject(MediaObject object) {
		synchronized (sPaths) {
			mObject = new WeakReference<MediaObject>(object);
		}
	}

	/**
	 * The path without its last segment ("/a/b/c" gives "/a/b", "/a" gives "/"), or null for the
	 * root or a string without a "/".
	 */
	public Path getParent() {
		int end = mString.length();
		// A trailing slash is ignored: "/a/b/" behaves as "/a/b".
		if (end > 1 && mString.endsWith("/")) {
			end--;
		}
		// "/a/b" finds the slash at 2 and gives "/a"; "/a" finds it at 0 and gives "/".
		int i = mString.lastIndexOf('/', end - 1);
		if (i < 0 || end <= 1) {
			return null;
		}
		return fromString(i == 0 ? "/" : mString.substring(0, i));
	}

	String[] split() {
		// Drops the leading slash before splitting: "/local/all/0" gives local, all, 0;
		// String.split also drops trailing empty pieces.
		return mString.substring(1).split("/");
	}

	@Override
	public String toString() {
		return mString;
	}
}
