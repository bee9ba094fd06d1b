/*
 * Holds the last loaded contents of a set and decides when to load again: reload compares the
 * source version and filter with the ones recorded by setContents and calls the subclass's load
 * only when either differs. Contents live under the set's own monitor, while reload runs under a
 * separate lock so readers never wait for a query. A subclass may fill other sets by calling their
 * setContents directly, which marks them loaded for that version and filter.
 */
package com.gartalin.data;

import java.util.ArrayList;

/**
 * A set of photos and/or sub sets (albums of a device, groups of a clustering). reload() queries
 * the host again when its data changed or the size filter changed; until then the getters return
 * what the last reload found. ContentListeners hear about host changes.
 */
public abstract class MediaSet extends MediaObject {

	private final ArrayList<ContentListener> mListeners = new ArrayList<ContentListener>();
	/**
	 * Serializes reloads of this set without blocking getters, which lock on the set itself.
	 */
	private final Object mReloadLock = new Object();

	private ArrayList<MediaSet> mSubSets = new ArrayList<MediaSet>();
	private ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
	protected String mName = "";
	private volatile int mFilterSize = 0;
	/**
	 * -1 never matches a device version, which starts at 0, so the first reload always loads;
	 * mLoadedFilter -1 also marks a set never loaded, for loadOnce.
	 */
	private long mLoadedVersion = -1;
	private int mLoadedFilter = -1;

	public MediaSet(Path path, long version) {
		super(path, version);
	}

	/** Version of the host data this set is built from. */
	abstract long sourceVersion();

	/** Queries the host and ends with setContents(version, filterSize, ...). */
	abstract void load(long version, int filterSize);

	public void addContentListener(ContentListener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	public void removeContentListener(ContentListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	void notifyContentDirty() {
		ContentListener[] listeners;
		synchronized (mListeners) {
			// Listeners run on a copy, outside the lock, so one may add or remove listeners during
			// its callback.
			listeners = mListeners.toArray(new ContentListener[mListeners.size()]);
		}
		for (ContentListener l : listeners) {
			l.onContentDirty();
		}
	}

	/**
	 * Minimum file size in bytes of the items the next reload keeps; 0 keeps all.
	 */
	public void setFilterSize(int bytes) {
		mFilterSize = bytes;
	}

	public long reload() {
		synchronized (mReloadLock) {
			long version = sourceVersion();
			// Read once so the check and the load use the same filter even if setFilterSize runs
			// meanwhile.
			int filter = mFilterSize;
			if (!isLoaded(version, filter)) {
				load(version, filter);
			}
			// The data version changes only when something was loaded, so callers can compare it
			// to spot new contents.
			return mDataVersion;
		}
	}

	synchronized boolean isLoaded(long version, int filter) {
		return mLoadedVersion == version && mLoadedFilter == filter;
	}

	synchronized void setContents(long version, int filter, String name,
			ArrayList<MediaSet> subSets, ArrayList<MediaItem> items) {
		mLoadedVersion = version;
		mLoadedFilter = filter;
		if (name != null) {
			mName = name;
		}
		mSubSets = subSets;
		mItems = items;
		// Each load gets a fresh number even when the contents came out the same.
		mDataVersion = nextVersionNumber();
	}

	public synchronized String getName() {
		return mName;
	}

	public synchronized int getSubMediaSetCount() {
		return mSubSets.size();
	}

	/**
	 * The sub set at index, or null when index is out of range.
	 */
	public synchronized MediaSet getSubMediaSet(int index) {
		return index >= 0 && index < mSubSets.size() ? mSubSets.get(index) : null;
	}

	public int getMediaItemCount() {
		loadOnce();
		synchronized (this) {
			return mItems.size();
		}
	}

	/**
	 * A new list of up to count items from start.
	 */
	public ArrayList<MediaItem> getMediaItem(int start, int count) {
		loadOnce();
		synchronized (this) {
			int s = Math.max(0, Math.min(start, mItems.size()));
			// Clamped to the list: start 5 and count 10 on 8 items give 5..8; the long sum keeps
			// start plus a huge count from overflowing.
			int e = (int) Math.max(s, Math.min(mItems.size(), (long) start + Math.max(0, count)));
			return new ArrayList<MediaItem>(mItems.subList(s, e));
		}
	}

	/**
	 * A set whose items are read before any reload (the album of a photo opened by its content
	 * URI) loads itself once, outside the set's lock so that it cannot cross a running reload.
	 */
	private void loadOnce() {
		boolean loaded;
		synchronized (this) {
			loaded = mLoadedFilter != -1;
		}
		if (!loaded) {
			reload();
		}
	}

	/**
	 * Deletes every item of the set from storage.
	 */
	@Override
	public void delete() {
		// Loads first so the deletion covers the items the provider has now.
		reload();
		for (MediaItem item : getMediaItem(0, getMediaItemCount())) {
			item.delete();
		}
	}
}
