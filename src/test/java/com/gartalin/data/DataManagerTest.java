/*
 * Writes four JPEGs with EXIF dates and optional GPS tags onto the first test volume, registers
 * the media provider, and builds a DataManager over them. The tests then check that DataManager
 * lists folders as albums, filters albums by file size, groups photos by date, place, people and
 * tags, and routes rotate and delete through the provider to content listeners. They also check
 * that paths resolve back to the very same set and item objects. groups() and item() reload a set
 * before reading it, so each read reflects the provider's current rows.
 */
package com.gartalin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;

import com.gartalin.photo.TestVolumes;

import host.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

	private File local;
	private DataManager dm;

	@Before
	public void setUp() throws Exception {
		File[] volumes = TestVolumes.reset();
		local = volumes[0];
		volumes[2].delete(); // no USB disk
		// DCIM: a (Paris, 2020-05-01), b (Tokyo, 2020-05-01), c (no place, 2021-01-02); Pics: d (big)
		photo("DCIM/a.jpg", 16, "2020:05:01 10:00:00", "48/1,52/1,0/1", "2/1,24/1,0/1");
		// The GPS values are EXIF degree/minute/second rationals. For a, 48°52' is 48.87 and 2°24'
		// is 2.4; for b, 35°41' is 35.68 and 139°41' is 139.68. The location grouping shows these
		// rounded to one decimal as group names.
		photo("DCIM/b.jpg", 16, "2020:05:01 12:00:00", "35/1,41/1,0/1", "139/1,41/1,0/1");
		photo("DCIM/c.jpg", 16, "2021:01:02 09:00:00", null, null);
		// At 400 px square, d compresses to a far larger file than the 16 px photos, and the size
		// filter test depends on that gap.
		photo("Pics/d.jpg", 400, "2019:03:04 09:00:00", null, null);
		// The provider is registered only after all four files exist, so its first scan sees them.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		dm = new DataManager(RuntimeEnvironment.getApplication());
		// Only this manager calls initializeSourceMap(); the second manager in
		// pathsRoundTripAndRebuildTheirSets resolves sets without it.
		dm.initializeSourceMap();
	}

	private static void photo(String name, int size, String date, String lat, String lng)
			throws Exception {
		// Deletions are later checked through local, which is volumes[0], so this property has to
		// name that same directory.
		File file = new File(System.getProperty("photo.volume.0"), name);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// This sets one blue pixel per column, at row i*7 % size. For size 16, column 3 gets row
		// 5, so no image is a single flat colour.
		for (int i = 0; i < size; i++) {
			bitmap.setPixel(i, i * 7 % size, Color.BLUE);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The EXIF tags are written only after the JPEG stream is closed. A null lat leaves the
		// photo with a date but no place.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
		if (lat != null) {
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lng);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		}
		exif.saveAttributes();
	}

	/** Group name to the file names in it, of set path grouped by type. */
	private TreeMap<String, TreeSet<String>> groups(String path, int type) {
		// The assertions below show that type 1 groups by date, 2 by GPS place, 3 by people and 4
		// by tags.
		MediaSet set = dm.getMediaSet(DataManager.switchClusterPath(path, type));
		set.reload();
		// Sorted maps and sets make toString() stable. For example, "35.7, 139.7" comes before
		// "48.9, 2.4" and "UnknownLocation", and "UnknownTAG" comes before "cat" because upper
		// case sorts first.
		TreeMap<String, TreeSet<String>> result = new TreeMap<String, TreeSet<String>>();
		for (int i = 0; i < set.getSubMediaSetCount(); i++) {
			MediaSet group = set.getSubMediaSet(i);
			TreeSet<String> names = new TreeSet<String>();
			for (MediaItem item : group.getMediaItem(0, group.getMediaItemCount())) {
				names.add(item.getDisplayName());
			}
			result.put(group.getName(), names);
		}
		return result;
	}

	/**
	 * Scans every item after a reload and returns null when no display name matches; the delete
	 * test relies on that null.
	 */
	private MediaItem item(MediaSet set, String name) {
		set.reload();
		for (MediaItem item : set.getMediaItem(0, set.getMediaItemCount())) {
			if (item.getDisplayName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void topSetListsFoldersAsAlbumsAndFiltersBySize() {
		// These are the states expected for volume 0 and for volume 2, whose directory setUp
		// deleted.
		assertEquals(1, DataManager.getDeviceState(0));
		assertEquals(3, DataManager.getDeviceState(2));
		// The top set for 65 holds one sub set per folder in name order, each counting only that
		// folder's photos.
		MediaSet top = dm.getMediaSet(dm.getTopSetPath(65));
		top.reload();
		assertEquals(2, top.getSubMediaSetCount());
		assertEquals("DCIM", top.getSubMediaSet(0).getName());
		assertEquals(3, top.getSubMediaSet(0).getMediaItemCount());
		assertEquals("Pics", top.getSubMediaSet(1).getName());
		assertEquals(1, top.getSubMediaSet(1).getMediaItemCount());
		assertTrue(top.getSubMediaSet(1).getMediaItem(0, 1).get(0).getThumbData().length > 0);

		// The limit is twice a.jpg's byte length, so the three 16 px photos fall below it and DCIM
		// drops out, while Pics survives through d.
		top.setFilterSize((int) new File(local, "DCIM/a.jpg").length() * 2);
		top.reload();
		assertEquals(1, top.getSubMediaSetCount());
		assertEquals("Pics", top.getSubMediaSet(0).getName());

		// The set for 129 is expected to be empty, since photo() writes only to the first volume.
		MediaSet sd = dm.getMediaSet(dm.getTopSetPath(129));
		sd.reload();
		assertEquals(0, sd.getSubMediaSetCount());
	}

	@Test
	public void clustersPutEachPhotoInItsGroupAndTheRestInUnknown() {
		String top = dm.getTopSetPath(65);
		dm.getMediaSet(top).reload();
		MediaSet dcim = dm.getMediaSet(top).getSubMediaSet(0);
		MediaItem a = item(dcim, "a.jpg");
		// Tags are stored as one comma list. The tag grouping splits "cat, dog" into cat and dog
		// and drops the space, so a ends up in both groups.
		ContentValues values = new ContentValues();
		values.put("tags", "cat, dog");
		values.put("people", "Ann");
		RuntimeEnvironment.getApplication().getContentResolver()
				.update(a.getContentUri(), values, null, null);
		values = new ContentValues();
		values.put("tags", "dog");
		RuntimeEnvironment.getApplication().getContentResolver()
				.update(item(dcim, "b.jpg").getContentUri(), values, null, null);

		TreeMap<String, TreeSet<String>> time = groups(top, 1);
		// a and b share the day 2020-05-01, while c and d each have their own day, giving three
		// groups.
		assertEquals(3, time.size());
		assertTrue(time.containsValue(new TreeSet<String>(java.util.Arrays.asList("a.jpg", "b.jpg"))));
		// c and d carry no GPS tags, so they fall into UnknownLocation.
		assertEquals("{35.7, 139.7=[b.jpg], 48.9, 2.4=[a.jpg], UnknownLocation=[c.jpg, d.jpg]}",
				groups(top, 2).toString());
		// This grouping runs on DCIM alone, so d is absent; b and c have no people and land in
		// UnknownPeople.
		assertEquals("{Ann=[a.jpg], UnknownPeople=[b.jpg, c.jpg]}", groups(dcim.getPath().toString(), 3).toString());
		assertEquals("{UnknownTAG=[c.jpg, d.jpg], cat=[a.jpg], dog=[a.jpg, b.jpg]}", groups(top, 4).toString());
	}

	@Test
	public void deleteAndRotateReachTheHostAndTheListeners() {
		MediaSet top = dm.getMediaSet(dm.getTopSetPath(65));
		top.reload();
		MediaSet dcim = top.getSubMediaSet(0);
		final int[] dirty = new int[1];
		dcim.addContentListener(new ContentListener() {
			@Override
			public void onContentDirty() {
				dirty[0]++;
			}
		});
		// The listener is notified only once the main looper runs, hence the idle before each
		// count.
		item(dcim, "a.jpg").rotate(90);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, dirty[0]);
		assertEquals(90, item(dcim, "a.jpg").getRotation());

		// Deleting b removes the file on disk as well as the item, and it marks the set dirty a
		// second time.
		item(dcim, "b.jpg").delete();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, dirty[0]);
		assertFalse(new File(local, "DCIM/b.jpg").exists());
		assertNull(item(dcim, "b.jpg"));
		assertEquals(2, dcim.getMediaItemCount());
	}

	@Test
	public void pathsRoundTripAndRebuildTheirSets() {
		// fromString hands back the same Path object for an equal string.
		Path file = Path.fromString("/mnt/sdcard/DCIM/a.jpg");
		assertSame(file, Path.fromString("/mnt/sdcard/DCIM/a.jpg"));
		assertEquals("/mnt/sdcard/DCIM", file.getParent().toString());

		String top = dm.getTopSetPath(65);
		String tag = DataManager.switchClusterPath(top, 2);
		MediaSet located = dm.getMediaSet(tag);
		located.reload();
		// Index 1 of the location grouping is a's group, "48.9, 2.4", as the assertion on the
		// rebuilt set confirms.
		String group = located.getSubMediaSet(1).getPath().toString();
		MediaItem a = located.getSubMediaSet(1).getMediaItem(0, 1).get(0);
		// An item's Path keeps a reference to the item itself.
		assertSame(a, a.getPath().getObject());

		// This second manager never calls initializeSourceMap(). It still rebuilds the group from
		// its path string alone and returns the identical item, because items are reached through
		// the shared Path objects.
		DataManager other = new DataManager(RuntimeEnvironment.getApplication());
		MediaSet rebuilt = other.getMediaSet(group);
		rebuilt.reload();
		assertEquals(group, rebuilt.getPath().toString());
		assertEquals("48.9, 2.4", rebuilt.getName());
		assertSame(a, rebuilt.getMediaItem(0, 1).get(0));

		Path album = other.getBucketPathFromFilePath(a.getFilePath(), 0, 2);
		assertEquals("DCIM", other.getMediaSet(album).getName() + "");
		assertEquals(a.getPath(), other.findPathByUri(a.getContentUri()));
		assertEquals(album, other.getDefaultSetOf(a.getPath()));
		// A URI under another authority maps to no path, so the result is null.
		assertNull(other.findPathByUri(android.net.Uri.parse("content://other/images/media/1")));
	}
}
