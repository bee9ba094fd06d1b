/*
 * Keeps the image index in an SQLiteOpenHelper given no file name, so the tables live in memory
 * and a new provider holds only what its own startup scan finds. where() turns a URI into {volume,
 * where clause, args}, and query, getType, insert, update, delete and openFile all go through it.
 * A URI outside the three volumes' images/media therefore gives null or 0, and the media_scanner
 * path is served only by query. openFile opens the single matching file read-only, whatever mode
 * is asked for.
 */
package host.media;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.gartalin.util.WmtSetting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the device's media provider and media scanner (host services of the player's
 * firmware, not part of this app). Authority "media"; volumes "local", "sdcard", "udisk" are the
 * folders WmtSetting.getVolumePath(0 / 1 / 2) gives. On creation, and for each
 * com.gartalin.dbrefresh broadcast (data file://FOLDER), it scans the image files and fills each
 * row from the file itself (bitmap bounds, EXIF, a JPEG thumbnail, a colour index from the
 * pixels), keeping content://media/VOLUME/media_scanner (volume, progress) and sending
 * com.gartalin.scanner.progress with String extras volume and progress as it goes. Rows of
 * content://media/VOLUME/images/media[/ID] can be queried, inserted, updated (a new orientation
 * is also written to a JPEG's EXIF) and deleted (with the file); each change calls notifyChange.
 * "people" and "tags" (comma-separated lists) hold only what an insert or update wrote.
 */
public class MediaProvider extends ContentProvider {

	public static final String AUTHORITY = "media";
	public static final String ACTION_PROGRESS = "com.gartalin.scanner.progress";
	public static final String ACTION_REFRESH = "com.gartalin.dbrefresh";
	static final String[] VOLUMES = { "local", "sdcard", "udisk" };

	private static final int THUMB_SIZE = 256;

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " volume TEXT, _data TEXT UNIQUE, _display_name TEXT, title TEXT,"
						+ " mime_type TEXT, _size INTEGER, date_modified INTEGER,"
						+ " datetaken INTEGER, width INTEGER, height INTEGER,"
						+ " orientation INTEGER DEFAULT 0, latitude REAL DEFAULT 0,"
						+ " longitude REAL DEFAULT 0, bucket_id INTEGER, bucket_display_name TEXT,"
						+ " thumb_data BLOB, color_index INTEGER DEFAULT 0, tags TEXT,"
						+ " people TEXT)");
				db.execSQL("CREATE TABLE media_scanner (volume TEXT PRIMARY KEY,"
						+ " progress INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();

		IntentFilter filter = new IntentFilter(ACTION_REFRESH);
		filter.addDataScheme("file");
		getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String path = intent.getData().getPath();
				for (int dev = 0; dev < VOLUMES.length; dev++) {
					String root = WmtSetting.getVolumePath(dev);
					if (root != null && path != null && (path + "/").startsWith(root + "/")) {
						scan(dev, new File(path));
					}
				}
			}
		}, filter, Context.RECEIVER_EXPORTED);

		for (int dev = 0; dev < VOLUMES.length; dev++) {
			String root = WmtSetting.getVolumePath(dev);
			if (root != null && new File(root).isDirectory()) {
				scan(dev, new File(root));
			}
		}
		return true;
	}

	/**
	 * Adds rows for new image files under dir and drops rows whose file is gone.
	 */
	public void scan(int dev, File dir) {
		String volume = VOLUMES[dev];
		ArrayList<File> files = new ArrayList<File>();
		listImages(dir, files);
		HashMap<String, Long> rows = new HashMap<String, Long>();
		Cursor c = mDb.query("images", new String[] { "_data", "_id" },
				"volume = ? AND substr(_data, 1, ?) = ?", new String[] { volume,
						String.valueOf(dir.getPath().length() + 1), dir.getPath() + "/" },
				null, null, null);
		while (c.moveToNext()) {
			rows.put(c.getString(0), c.getLong(1));
		}
		c.close();
		boolean changed = false;
		for (int i = 0; i < files.size(); i++) {
			setProgress(volume, i * 100 / files.size());
			File file = files.get(i);
			if (rows.remove(file.getPath()) == null) {
				ContentValues values = fromFile(file);
				if (values != null) {
					values.put("volume", volume);
					changed |= mDb.insert("images", null, values) >= 0;
				}
			}
		}
		for (long id : rows.values()) {
			changed |= mDb.delete("images", "_id = ?", new String[] { String.valueOf(id) }) > 0;
		}
		setProgress(volume, 100);
		if (changed) {
			notifyChange(volume);
		}
	}

	private static void listImages(File dir, List<File> out) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName().toLowerCase(Locale.US);
			if (name.startsWith(".")) {
				continue;
			} else if (f.isDirectory()) {
				listImages(f, out);
			} else if (name.matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
				out.add(f);
			}
		}
	}

	private void setProgress(String volume, int progress) {
		ContentValues values = new ContentValues();
		values.put("volume", volume);
		values.put("progress", progress);
		mDb.insertWithOnConflict("media_scanner", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		getContext().sendBroadcast(new Intent(ACTION_PROGRESS).putExtra("volume", volume)
				.putExtra("progress", String.valueOf(progress)));
	}

	/** The row of an image file, or null when it does not decode. */
	private static ContentValues fromFile(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		ContentValues values = new ContentValues();
		String name = file.getName();
		File parent = file.getParentFile();
		values.put("_data", file.getPath());
		values.put("_display_name", name);
		values.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.'))
				: name);
		values.put("mime_type", options.outMimeType);
		values.put("_size", file.length());
		values.put("date_modified", file.lastModified() / 1000);
		values.put("datetaken", file.lastModified());
		values.put("width", options.outWidth);
		values.put("height", options.outHeight);
		values.put("bucket_id", parent.getPath().toLowerCase(Locale.US).hashCode());
		values.put("bucket_display_name", parent.getName());
		try {
			ExifInterface exif = new ExifInterface(file.getPath());
			String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
			if (date == null) {
				date = exif.getAttribute(ExifInterface.TAG_DATETIME);
			}
			if (date != null) {
				values.put("datetaken",
						new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date).getTime());
			}
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				values.put("orientation", 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				values.put("orientation", 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				values.put("orientation", 270);
				break;
			}
			float[] latLong = new float[2];
			if (exif.getLatLong(latLong)) {
				values.put("latitude", latLong[0]);
				values.put("longitude", latLong[1]);
			}
		} catch (IOException e) {
			// no EXIF: file values stay
		} catch (ParseException e) {
			// unreadable date: the file's time stays
		}
		int sample = 1;
		while (options.outWidth / (sample * 2) >= THUMB_SIZE
				&& options.outHeight / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap thumb = BitmapFactory.decodeFile(file.getPath(), options);
		if (thumb != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
			values.put("thumb_data", out.toByteArray());
			values.put("color_index", colorIndex(thumb));
			thumb.recycle();
		}
		return values;
	}

	/**
	 * The most frequent of 12 hue sectors among coloured pixels, as 1..12; 0 for a grey picture.
	 */
	private static int colorIndex(Bitmap bitmap) {
		Bitmap small = Bitmap.createScaledBitmap(bitmap, 16, 16, true);
		int[] counts = new int[13];
		float[] hsv = new float[3];
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				Color.colorToHSV(small.getPixel(x, y), hsv);
				counts[hsv[1] > 0.25f && hsv[2] > 0.2f ? 1 + (int) (hsv[0] / 30f) % 12 : 0]++;
			}
		}
		int best = 0;
		for (int i = 1; i < counts.length; i++) {
			if (counts[i] > counts[best] || best == 0 && counts[i] > 0) {
				best = i;
			}
		}
		return best;
	}

	/** {volume, where, args...} of a URI, or null for an unknown URI. */
	private static String[] where(Uri uri, String selection, String[] args) {
		List<String> seg = uri.getPathSegments();
		if (seg.size() < 3 || !Arrays.asList(VOLUMES).contains(seg.get(0))
				|| !"images".equals(seg.get(1)) || !"media".equals(seg.get(2))) {
			return null;
		}
		ArrayList<String> result = new ArrayList<String>();
		result.add(seg.get(0));
		String where = "volume = ?";
		result.add(seg.get(0));
		if (seg.size() > 3) {
			where += " AND _id = ?";
			result.add(seg.get(3));
		}
		if (selection != null && selection.length() > 0) {
			where += " AND (" + selection + ")";
		}
		result.add(1, where);
		if (args != null) {
			result.addAll(Arrays.asList(args));
		}
		return result.toArray(new String[result.size()]);
	}

	private static String[] args(String[] where) {
		return Arrays.copyOfRange(where, 2, where.length);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> seg = uri.getPathSegments();
		Cursor c;
		if (seg.size() == 2 && "media_scanner".equals(seg.get(1))) {
			c = mDb.query("media_scanner", projection, "volume = ?", new String[] { seg.get(0) },
					null, null, null);
		} else {
			String[] w = where(uri, selection, selectionArgs);
			if (w == null) {
				return null;
			}
			c = mDb.query("images", projection, w[1], args(w), null, null, sortOrder);
		}
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		String[] w = where(uri, null, null);
		if (w == null) {
			return null;
		}
		if (uri.getPathSegments().size() == 3) {
			return "vnd.android.cursor.dir/image";
		}
		Cursor c = mDb.query("images", new String[] { "mime_type" }, w[1], args(w), null, null,
				null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Adds a row; when values hold the _data of an image file, the rest is read from the file
	 * first and the given values win.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] w = where(uri, null, null);
		if (w == null || uri.getPathSegments().size() != 3) {
			return null;
		}
		ContentValues row = new ContentValues();
		String data = values.getAsString("_data");
		if (data != null && new File(data).isFile()) {
			ContentValues fromFile = fromFile(new File(data));
			if (fromFile != null) {
				row.putAll(fromFile);
			}
		}
		row.putAll(values);
		row.put("volume", w[0]);
		long id = mDb.insert("images", null, row);
		if (id < 0) {
			return null;
		}
		notifyChange(w[0]);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] w = where(uri, selection, selectionArgs);
		if (w == null) {
			return 0;
		}
		Integer orientation = values.getAsInteger("orientation");
		if (orientation != null) {
			for (String path : paths(w)) {
				writeOrientation(path, orientation);
			}
		}
		int count = mDb.update("images", values, w[1], args(w));
		if (count > 0) {
			notifyChange(w[0]);
		}
		return count;
	}

	private static void writeOrientation(String path, int degrees) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int[] orientations = { ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90,
					ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270 };
			exif.setAttribute(ExifInterface.TAG_ORIENTATION,
					String.valueOf(orientations[((degrees / 90) % 4 + 4) % 4]));
			exif.saveAttributes();
		} catch (IOException e) {
			// not a JPEG: only the row keeps the orientation
		} catch (UnsupportedOperationException e) {
			// format without writable EXIF
		}
	}

	/**
	 * Removes the matching rows and their files.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] w = where(uri, selection, selectionArgs);
		if (w == null) {
			return 0;
		}
		for (String path : paths(w)) {
			new File(path).delete();
		}
		int count = mDb.delete("images", w[1], args(w));
		if (count > 0) {
			notifyChange(w[0]);
		}
		return count;
	}

	private ArrayList<String> paths(String[] w) {
		ArrayList<String> paths = new ArrayList<String>();
		Cursor c = mDb.query("images", new String[] { "_data" }, w[1], args(w), null, null, null);
		while (c.moveToNext()) {
			paths.add(c.getString(0));
		}
		c.close();
		return paths;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String[] w = where(uri, null, null);
		ArrayList<String> paths = w == null ? new ArrayList<String>() : paths(w);
		if (paths.size() != 1) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(paths.get(0)),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private void notifyChange(String volume) {
		getContext().getContentResolver().notifyChange(
				Uri.parse("content://" + AUTHORITY + "/" + volume + "/images/media"), null);
	}
}
