/*
 * Builds and caches the media sets of the photo library: each path string is parsed into a device
 * top set, a folder, a clustering of another set or one group of a clustering, and the set is kept
 * in mSets so one string always yields one object. Sets load lazily through MediaSet.reload, which
 * calls load here; a top set fills its folders and a clustering fills its groups in the same pass,
 * stamping them with the version it read. A provider change bumps the device's counter in
 * mVersions, so every set of that device sees a newer sourceVersion and queries again on its next
 * reload. initializeSourceMap must run first for changes to be seen and for place names to be
 * looked up.
 */
package com.gartalin.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;

import com.gartalin.data.utils.ReverseGeocoder;
import com.gartalin.util.WmtSetting;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Photos of the devices, read from the device's media provider (authority "media", volumes
 * local / sdcard / udisk for devices 0 / 1 / 2), as interned media sets and items.
 *
 * Path strings (each describes its object completely):
 * "/local/all/DEV" device top set, whose sub sets are its folders (albums);
 * "/local/album/DEV/BUCKET" one folder; "/local/item/DEV/ID" one photo;
 * "/cluster/TYPE" + SET the set SET grouped by TYPE (1 time, 2 location, 3 people, 4 tags);
 * "/group/TYPE/KEY" + SET one group of that clustering (KEY Uri-encoded).
 */
public class DataManager {

	static final String AUTHORITY = "media";
	/**
	 * Indexed by device number, so device 1 maps to the sdcard volume; toDev rejects any number
	 * outside 0..2.
	 */
	static final String[] VOLUMES = { "local", "sdcard", "udisk" };

	/**
	 * Names of the catch-all group for photos with no place, no people or no tag; they serve as
	 * both group key and group name, and sort last.
	 */
	public static final String UNKNOWN_LOCATION = "UnknownLocation";
	public static final String UNKNOWN_PEOPLE = "UnknownPeople";
	public static final String UNKNOWN_TAG = "UnknownTAG";

	/**
	 * Newest first, with _id breaking ties between photos taken at the same time, so the order is
	 * the same on every reload.
	 */
	private static final String ITEM_ORDER = "datetaken DESC, _id DESC";

	private final Context mContext;
	/**
	 * One change counter per device, starting at 0; LocalSet.sourceVersion reads it, and since a
	 * set starts with loaded version -1 its first reload always queries.
	 */
	private final AtomicLong[] mVersions = { new AtomicLong(), new AtomicLong(), new AtomicLong() };
	/**
	 * Every set ever created, keyed by its path string and never removed; also the lock for
	 * creating sets.
	 */
	private final HashMap<String, MediaSet> mSets = new HashMap<String, MediaSet>();
	/**
	 * Null until initializeSourceMap; placeName then falls back to rounded coordinates.
	 */
	private ReverseGeocoder mGeocoder;

	public DataManager(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
	}

	/**
	 * Watches each device's volume of the media provider: a change marks that device's sets for
	 * reload and tells their ContentListeners.
	 */
	public void initializeSourceMap() {
		// Created here, so clustering by location names places only after this call.
		mGeocoder = new ReverseGeocoder(mContext);
		for (int dev = 0; dev < VOLUMES.length; dev++) {
			final int d = dev;
			// With notifyForDescendants true, a change to any URI under the volume counts; with a
			// null Handler, onChange runs on the thread delivering the notification, which is why
			// ContentListener may be called on any thread.
			getContentResolver().registerContentObserver(
					Uri.parse("content://" + AUTHORITY + "/" + VOLUMES[dev]), true,
					new ContentObserver(null) {
						@Override
						public void onChange(boolean selfChange) {
							onDeviceChanged(d);
						}
					});
		}
	}

	private void onDeviceChanged(int dev) {
		// Bumped before the listeners are told, so a listener that reloads at once sees a version
		// no set has loaded yet.
		mVersions[dev].incrementAndGet();
		ArrayList<MediaSet> sets;
		synchronized (mSets) {
			// Copied under the lock so listeners run without holding mSets and may call
			// getMediaSet themselves.
			sets = new ArrayList<MediaSet>(mSets.values());
		}
		for (MediaSet set : sets) {
			// Every set in mSets comes from createSet and is a LocalSet, so the cast holds;
			// clusterings and groups carry their base set's device.
			if (((LocalSet) set).mDev == dev) {
				set.notifyContentDirty();
			}
		}
	}

	ContentResolver getContentResolver() {
		return mContext.getContentResolver();
	}

	static Uri getImagesUri(int dev) {
		return Uri.parse("content://" + AUTHORITY + "/" + VOLUMES[dev] + "/images/media");
	}

	/**
	 * 1 when the device's storage folder is there, 3 (ejected) otherwise.
	 */
	public static int getDeviceState(int dev) {
		// A device number outside 0..2 counts as ejected without asking WmtSetting.
		String root = dev >= 0 && dev < VOLUMES.length ? WmtSetting.getVolumePath(dev) : null;
		return root != null && new File(root).isDirectory() ? 1 : 3;
	}

	/**
	 * Path of a device's top set. typeBits is 1 (images) | (64 << dev).
	 */
	public String getTopSetPath(int typeBits) {
		// Drops the image bit and counts the zeros below the device bit: typeBits 1 | (64 << 2) =
		// 257, and 257 >> 6 = 4 has 2 trailing zeros, so device 2 and "/local/all/2".
		int dev = Integer.numberOfTrailingZeros(typeBits >> 6);
		return "/local/all/" + dev;
	}

	/**
	 * Path of the set path grouped by clusterType; type 0 leaves it as it is.
	 */
	public static String switchClusterPath(String path, int clusterType) {
		// For example type 2 on "/local/album/0/5" gives "/cluster/2/local/album/0/5", which
		// createSet splits back into type and base.
		return clusterType == 0 ? path : "/cluster/" + clusterType + path;
	}

	public MediaSet getMediaSet(Path path) {
		// Interned Paths make path.toString the same key that getMediaSet(String) caches under.
		return path == null ? null : getMediaSet(path.toString());
	}

	/**
	 * The set for a path string this class made, created on first use; null for another string.
	 */
	public MediaSet getMediaSet(String path) {
		if (path == null) {
			return null;
		}
		// Held while createSet runs; createSet calls back into this method for base sets, which
		// the reentrant lock allows, so a clustering and its base are created in one step.
		synchronized (mSets) {
			MediaSet set = mSets.get(path);
			if (set == null) {
				set = createSet(Path.fromString(path));
				// Strings that do not parse are not cached, so each such call parses again and
				// returns null.
				if (set != null) {
					mSets.put(path, set);
				}
			}
			return set;
		}
	}

	private MediaSet createSet(Path path) {
		// Leading slash dropped: "/local/album/1/77" gives local, album, 1, 77.
		String[] seg = path.split();
		try {
			if ("local".equals(seg[0]) && seg.length == 3 && "all".equals(seg[1])) {
				// Device numbers outside 0..2 make toDev throw, which is caught below.
				return new TopSet(path, toDev(seg[2]));
			} else if ("local".equals(seg[0]) && seg.length == 4 && "album".equals(seg[1])) {
				return new AlbumSet(path, toDev(seg[2]), Integer.parseInt(seg[3]));
			} else if ("cluster".equals(seg[0]) && seg.length > 2) {
				// The base is everything after "/cluster/TYPE", resolved and if needed created
				// through the cache; a base that is not ours makes the clustering null too.
				LocalSet base = (LocalSet) getMediaSet(tail(path, 2));
				return base == null ? null
						: new ClusterSet(path, base, Integer.parseInt(seg[1]));
			} else if ("group".equals(seg[0]) && seg.length > 3) {
				// For "/group/2/Town/local/album/0/5" the base is "/local/album/0/5" and the
				// clustering "/cluster/2/local/album/0/5"; the group hangs on the clustering,
				// which is the set that fills it.
				String base = tail(path, 3);
				int type = Integer.parseInt(seg[1]);
				LocalSet cluster = (LocalSet) getMediaSet(switchClusterPath(base, type));
				// The key was Uri-encoded when the path was built, so a slash in a place name
				// cannot split the path; decoding gives the group its display name.
				return cluster == null ? null : new GroupSet(path, cluster, Uri.decode(seg[2]));
			}
		} catch (NumberFormatException e) {
			// not one of ours
		}
		return null;
	}

	private static int toDev(String s) {
		int dev = Integer.parseInt(s);
		if (dev < 0 || dev >= VOLUMES.length) {
			// Thrown as NumberFormatException so callers treat a bad device like any other
			// unparsable number.
			throw new NumberFormatException(s);
		}
		return dev;
	}

	/** The path string after its first n segments. */
	private static String tail(Path path, int n) {
		String s = path.toString();
		int i = 0;
		// Each pass moves i to the next slash: for "/cluster/1/local/all/0" and n 2, i goes 0, 8,
		// 10, giving "/local/all/0"; too few slashes leave i at -1 and the result null.
		for (int k = 0; k < n && i >= 0; k++) {
			i = s.indexOf('/', i + 1);
		}
		return i < 0 ? null : s.substring(i);
	}

	/**
	 * Album (folder) path of a file the device's provider knows, or null.
	 */
	public Path getBucketPathFromFilePath(String filePath, int dev, int mediaType) {
		// Matches the file path exactly as stored in the _data column; only the first matching row
		// is read.
		Cursor c = getContentResolver().query(getImagesUri(dev), new String[] { "bucket_id" },
				"_data = ?", new String[] { filePath }, null);
		if (c == null) {
			return null;
		}
		try {
			// The bucket id is the folder key AlbumSet queries with.
			return c.moveToFirst() ? Path.fromString("/local/album/" + dev + "/" + c.getInt(0))
					: null;
		} finally {
			c.close();
		}
	}

	/**
	 * Path of the photo behind a content://media/VOLUME/images/media/ID URI, or null for another
	 * URI.
	 */
	public Path findPathByUri(Uri uri) {
		if (uri == null || !AUTHORITY.equals(uri.getAuthority())) {
			return null;
		}
		java.util.List<String> seg = uri.getPathSegments();
		if (seg.size() != 4 || !"images".equals(seg.get(1)) || !"media".equals(seg.get(2))) {
			return null;
		}
		for (int dev = 0; dev < VOLUMES.length; dev++) {
			if (VOLUMES[dev].equals(seg.get(0))) {
				Path path = Path.fromString("/local/item/" + dev + "/" + seg.get(3));
				// Only a row the provider still has counts; a non-numeric ID fails inside
				// getMediaObject and also gives null.
				return getMediaObject(path) != null ? path : null;
			}
		}
		return null;
	}

	/**
	 * The object of a path. A photo is read from the provider even when it is in memory, so that
	 * its album is the one its row names now.
	 */
	public MediaObject getMediaObject(Path path) {
		String[] seg = path.split();
		if (seg.length == 4 && "local".equals(seg[0]) && "item".equals(seg[1])) {
			try {
				int dev = toDev(seg[2]);
				Cursor c = getContentResolver().query(getImagesUri(dev), LocalImage.PROJECTION,
						"_id = ?", new String[] { String.valueOf(Long.parseLong(seg[3])) }, null);
				if (c == null) {
					return null;
				}
				try {
					// getItem reuses the live object for this path, so callers holding the photo
					// see the refreshed fields.
					return c.moveToFirst() ? getItem(dev, c) : null;
				} finally {
					c.close();
				}
			} catch (NumberFormatException e) {
				return null;
			}
		}
		// Paths hold objects weakly; sets stay alive through mSets, and a set not made yet is
		// created here.
		MediaObject object = path.getObject();
		return object != null ? object : getMediaSet(path);
	}

	/**
	 * Path of the album holding a photo, or null.
	 */
	public Path getDefaultSetOf(Path item) {
		MediaObject object = getMediaObject(item);
		// Also null when the row is gone or the path names a set.
		if (!(object instanceof LocalImage)) {
			return null;
		}
		LocalImage image = (LocalImage) object;
		// Read after getMediaObject refreshed the row, so this is the folder the photo is in now.
		return Path.fromString("/local/album/" + image.mDev + "/" + image.bucketId);
	}

	/** The interned item of the cursor's row, refreshed from it. */
	private LocalImage getItem(int dev, Cursor c) {
		Path path = Path.fromString("/local/item/" + dev + "/" + c.getLong(0));
		LocalImage item;
		// The interned Path is the lock, so two threads reading the same row build one LocalImage;
		// the path holds the object only weakly, so a collected one is built again.
		synchronized (path) {
			MediaObject object = path.getObject();
			item = object instanceof LocalImage ? (LocalImage) object
					: new LocalImage(this, path, dev, c.getLong(0));
		}
		// Outside the path lock; updateFromCursor is synchronized on the item and leaves the
		// fields alone when the row is unchanged.
		item.updateFromCursor(c);
		return item;
	}

	/** The device's photos of at least filterSize bytes matching where, newest first. */
	private ArrayList<LocalImage> queryItems(int dev, String where, String[] args, int filterSize) {
		ArrayList<LocalImage> items = new ArrayList<LocalImage>();
		// The size filter always comes first, so args shift by one: AlbumSet's call gives "_size
		// >= ? AND bucket_id = ?" with filterSize then the bucket id.
		String sel = "_size >= ?" + (where == null ? "" : " AND " + where);
		String[] selArgs = new String[(args == null ? 0 : args.length) + 1];
		selArgs[0] = String.valueOf(filterSize);
		if (args != null) {
			System.arraycopy(args, 0, selArgs, 1, args.length);
		}
		Cursor c = getContentResolver().query(getImagesUri(dev), LocalImage.PROJECTION, sel,
				selArgs, ITEM_ORDER);
		// A null cursor gives an empty list, which loads as an empty set.
		if (c != null) {
			try {
				while (c.moveToNext()) {
					items.add(getItem(dev, c));
				}
			} finally {
				c.close();
			}
		}
		return items;
	}

	/** Set of one device, getting its dirty state from the device's data version. */
	abstract class LocalSet extends MediaSet {
		final int mDev;

		LocalSet(Path path, int dev) {
			super(path, nextVersionNumber());
			mDev = dev;
		}

		@Override
		long sourceVersion() {
			// All sets of one device share this counter, so any change on the volume makes each of
			// them query again, whether or not its own photos changed.
			return mVersions[mDev].get();
		}
	}

	/** All photos of a device; its sub sets are the folders, loaded along with it. */
	final class TopSet extends LocalSet {
		TopSet(Path path, int dev) {
			super(path, dev);
			// Named after its volume; setContents is passed a null name and keeps it.
			mName = VOLUMES[dev];
		}

		@Override
		void load(long version, int filterSize) {
			ArrayList<LocalImage> items = queryItems(mDev, null, null, filterSize);
			// Folders are built from the top set's own query in first-seen order, which is newest
			// photo first.
			LinkedHashMap<Integer, ArrayList<MediaItem>> buckets =
					new LinkedHashMap<Integer, ArrayList<MediaItem>>();
			HashMap<Integer, String> names = new HashMap<Integer, String>();
			for (LocalImage item : items) {
				ArrayList<MediaItem> list = buckets.get(item.bucketId);
				if (list == null) {
					list = new ArrayList<MediaItem>();
					buckets.put(item.bucketId, list);
					// The folder name comes from the first, newest photo of the bucket.
					names.put(item.bucketId, item.bucketName);
				}
				list.add(item);
			}
			ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
			for (Integer bucket : buckets.keySet()) {
				// The album is created if needed and filled directly: the same version and filter
				// make its own next reload skip the query, saving one query per folder.
				MediaSet album = getMediaSet("/local/album/" + mDev + "/" + bucket);
				// Set before setContents so the album's filter matches its loaded filter;
				// otherwise its next reload would query again.
				album.setFilterSize(filterSize);
				album.setContents(version, filterSize, names.get(bucket), new ArrayList<MediaSet>(),
						buckets.get(bucket));
				albums.add(album);
			}
			// Folders are listed by name, case ignored, not by date.
			Collections.sort(albums, BY_NAME);
			setContents(version, filterSize, null, albums, new ArrayList<MediaItem>(items));
		}
	}

	/** The photos of one folder. */
	final class AlbumSet extends LocalSet {
		private final int mBucketId;

		AlbumSet(Path path, int dev, int bucketId) {
			super(path, dev);
			mBucketId = bucketId;
		}

		@Override
		void load(long version, int filterSize) {
			ArrayList<LocalImage> items = queryItems(mDev, "bucket_id = ?",
					new String[] { String.valueOf(mBucketId) }, filterSize);
			// An empty folder keeps its earlier name, since setContents ignores a null name.
			String name = items.isEmpty() ? null : items.get(0).bucketName;
			setContents(version, filterSize, name, new ArrayList<MediaSet>(),
					new ArrayList<MediaItem>(items));
		}
	}

	/** A set grouped by time, location, people or tags; its sub sets are the groups. */
	final class ClusterSet extends LocalSet {
		private final LocalSet mBase;
		final int mType;

		ClusterSet(Path path, LocalSet base, int type) {
			super(path, base.mDev);
			mBase = base;
			mType = type;
		}

		@Override
		void load(long version, int filterSize) {
			// Passes the filter down and reloads the base, which does nothing when it is current,
			// so the clustering always groups the base's present photos.
			mBase.setFilterSize(filterSize);
			mBase.reload();
			// A copy, so grouping runs without the base's lock.
			ArrayList<MediaItem> items = mBase.getMediaItem(0, mBase.getMediaItemCount());
			LinkedHashMap<String, ArrayList<MediaItem>> groups =
					new LinkedHashMap<String, ArrayList<MediaItem>>();
			HashMap<String, String> names = new HashMap<String, String>();
			for (MediaItem item : items) {
				// A photo can join several groups, one per person or tag it lists.
				for (String[] keyName : groupsOf((LocalImage) item)) {
					ArrayList<MediaItem> list = groups.get(keyName[0]);
					if (list == null) {
						list = new ArrayList<MediaItem>();
						groups.put(keyName[0], list);
						// A key's name is fixed by the first photo having it; only for time do key
						// and name differ.
						names.put(keyName[0], keyName[1]);
					}
					list.add(item);
				}
			}
			ArrayList<String> keys = new ArrayList<String>(groups.keySet());
			final String unknown = unknownName(mType);
			Collections.sort(keys, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					// Time keys are yyyyMMdd, so reverse string order is newest day first.
					if (mType == 1) {
						return b.compareTo(a);
					}
					// Other types sort by name, case ignored, with the unknown group last.
					return a.equals(unknown) ? 1 : b.equals(unknown) ? -1
							: a.compareToIgnoreCase(b);
				}
			});
			ArrayList<MediaSet> subSets = new ArrayList<MediaSet>();
			String base = mBase.getPath().toString();
			for (String key : keys) {
				// Group paths end with the base path, not the clustering path; createSet rebuilds
				// the clustering path from the type segment.
				MediaSet group = getMediaSet("/group/" + mType + "/" + Uri.encode(key) + base);
				// As with albums, matching filter and version let the group's own reload skip its
				// query.
				group.setFilterSize(filterSize);
				group.setContents(version, filterSize, names.get(key), new ArrayList<MediaSet>(),
						groups.get(key));
				subSets.add(group);
			}
			// The clustering takes its base's name and the base's items in the base's order.
			setContents(version, filterSize, mBase.getName(), subSets, items);
		}

		/** {key, name} of each group the photo belongs to. */
		private ArrayList<String[]> groupsOf(LocalImage item) {
			ArrayList<String[]> result = new ArrayList<String[]>();
			switch (mType) {
			case 1: {
				Date date = new Date(item.getDateInMs());
				// The key uses a fixed locale so it always has the digit form yyyyMMdd and sorts
				// by date; the name is the medium date in the default locale.
				result.add(new String[] { new SimpleDateFormat("yyyyMMdd", Locale.US).format(date),
						DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) });
				break;
			}
			case 2: {
				double[] latLong = new double[2];
				item.getLatLong(latLong);
				// Latitude and longitude both 0 count as no location, so such photos go to the
				// unknown group.
				if (latLong[0] != 0 || latLong[1] != 0) {
					String place = placeName(latLong[0], latLong[1]);
					result.add(new String[] { place, place });
				}
				break;
			}
			case 3:
			case 4:
				// Comma-separated lists: "a, b," gives groups a and b, the empty piece dropped.
				String list = mType == 3 ? item.people : item.tags;
				for (String s : list == null ? new String[0] : list.split(",")) {
					String name = s.trim();
					if (name.length() > 0) {
						result.add(new String[] { name, name });
					}
				}
				break;
			}
			// Every photo lands in at least one group, so a clustering holds all its base's
			// photos.
			if (result.isEmpty()) {
				String unknown = unknownName(mType);
				result.add(new String[] { unknown, unknown });
			}
			return result;
		}
	}

	private static String unknownName(int type) {
		// Any type other than 2 and 3 maps to UNKNOWN_TAG.
		return type == 2 ? UNKNOWN_LOCATION : type == 3 ? UNKNOWN_PEOPLE : UNKNOWN_TAG;
	}

	/** Locality (or the nearest wider area) of a place, or its rounded coordinates. */
	private String placeName(double lat, double lng) {
		// With the cache, nearby photos share one lookup and a repeated lookup does not block.
		Address address = mGeocoder == null ? null : mGeocoder.lookupAddress(lat, lng, true);
		if (address != null) {
			// Tried from narrowest to widest area; the first non-empty name wins.
			String[] names = { address.getLocality(), address.getSubAdminArea(),
					address.getAdminArea(), address.getCountryName() };
			for (String name : names) {
				if (name != null && name.length() > 0) {
					return name;
				}
			}
		}
		// One decimal: 12.3456, 45.6789 gives "12.3, 45.7"; the same string is key and name, so
		// nearby photos share a group.
		return String.format(Locale.US, "%.1f, %.1f", lat, lng);
	}

	/** One group of a clustering; it loads through its clustering. */
	final class GroupSet extends LocalSet {
		private final LocalSet mCluster;

		GroupSet(Path path, LocalSet cluster, String name) {
			super(path, cluster.mDev);
			mCluster = cluster;
			mName = name;
		}

		@Override
		void load(long version, int filterSize) {
			mCluster.setFilterSize(filterSize);
			// Reloading the clustering refills this group with this same version and filter when
			// it still has photos.
			mCluster.reload();
			// Still not loaded means the clustering did not list this key: either the group is now
			// empty, or the clustering was already current and this group was created after it.
			if (!isLoaded(version, filterSize)) {
				// the group has no photo left
				setContents(version, filterSize, null, new ArrayList<MediaSet>(),
						new ArrayList<MediaItem>());
			}
		}
	}

	/**
	 * Used for folders only; a folder whose bucket name was null keeps the default empty name and
	 * sorts first.
	 */
	private static final Comparator<MediaSet> BY_NAME = new Comparator<MediaSet>() {
		@Override
		public int compare(MediaSet a, MediaSet b) {
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};
}
