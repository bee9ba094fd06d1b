/*
 * Ties every media object to its Path and hands out version numbers.
 */
package com.gartalin.data;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Common base of media items and media sets: an object named by an interned Path, which the object
 * registers itself on so that path.getObject() finds it.
 */
public abstract class MediaObject {

	/**
	 * Shared by items and sets, so versions rise across all objects; the first is 1.
	 */
	private static final AtomicLong sVersionSerial = new AtomicLong(0);

	protected final Path mPath;
	protected long mDataVersion;

	public MediaObject(Path path, long version) {
		mPath = path;
		mDataVersion = version;
		// The path keeps only a weak reference, so the object must be held elsewhere to stay
		// findable.
		path.setObject(this);
	}

	public static long nextVersionNumber() {
		return sVersionSerial.incrementAndGet();
	}

	public Path getPath() {
		return mPath;
	}

	/**
	 * Removes the object from storage.
	 */
	public abstract void delete();
}
