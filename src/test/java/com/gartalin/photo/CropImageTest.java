/*
 * Opens the CropImage activity through a CROP intent on a generated PNG whose pixel colours encode
 * their own coordinates. The crop rectangle is then resized and moved with synthetic drags on the
 * GL view, and the cropped output is checked. start() waits until GLCropView has laid out the
 * image; tests then read its crop and border rectangles in view coordinates. After confirming a
 * crop, tests pump frames until the activity is finishing and only then read the result.
 * assertPixels recovers the crop's origin and size from the output's colours.
 */
package com.gartalin.photo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.gartalin.opengl.GLMainView;

import host.media.MediaProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.gartalin.stub.ShadowWallpaperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File mFile;
	private CropImage mActivity;
	private GLCropView mCropView;

	/** A 240x180 PNG whose pixel (x, y) is rgb(x, y, 0), in the gallery's internal volume. */
	@Before
	public void setUp() throws Exception {
		// The PNG goes on a freshly reset volume 0, where the provider registered below indexes
		// it.
		mFile = new File(TestVolumes.reset()[0], "p.png");
		Bitmap bitmap = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 240; x++) {
			for (int y = 0; y < 180; y++) {
				// Red equals x and green equals y. Both stay below 256 because the image is
				// 240x180, so each channel holds the exact coordinate.
				bitmap.setPixel(x, y, Color.rgb(x, y, 0));
			}
		}
		try (FileOutputStream out = new FileOutputStream(mFile)) {
			// PNG is lossless, so the coordinates survive encoding exactly.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/** Starts CROP on uri and runs frames until the image is laid out. */
	private void start(Uri uri, Intent extras) throws Exception {
		// Extras supplied by each test are merged into the CROP intent.
		Intent intent = new Intent("com.android.camera.action.CROP").setDataAndType(uri, "image/*")
				.putExtras(extras);
		mActivity = Robolectric.buildActivity(CropImage.class, intent).setup().get();
		// mCropView is private, so it is read through reflection.
		java.lang.reflect.Field f = CropImage.class.getDeclaredField("mCropView");
		f.setAccessible(true);
		mCropView = (GLCropView) f.get(mActivity);
		// Waits at most 5 s for the image width to reach 240, pumping frames and yielding between
		// checks.
		for (long end = System.currentTimeMillis() + 5000; mCropView.getImageWidth() != 240
				&& System.currentTimeMillis() < end;) {
			frames();
			Thread.yield();
		}
		assertEquals(180, mCropView.getImageHeight(), 0);
	}

	private static void frames() {
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	private void drag(float x, float y, float dx, float dy) {
		GLMainView view = (GLMainView) mActivity.findViewById(R.id.glmainview);
		long t = SystemClock.uptimeMillis();
		// All four events share one timestamp, and the midpoint move splits the drag into two
		// steps.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// One frame after the up applies the drag before the caller reads the rectangle.
		frames();
	}

	private static void assertPixels(Bitmap b, int x, int y, int w, int h, int tolerance) {
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
		// Samples the two corners and (w/2, h/3). For a crop at (10, 20), (0, 0) must read red 10,
		// green 20, and (w-1, h-1) red 10 + w - 1.
		int[][] points = { { 0, 0 }, { w - 1, h - 1 }, { w / 2, h / 3 } };
		for (int[] p : points) {
			int c = b.getPixel(p[0], p[1]);
			assertEquals(x + p[0], Color.red(c), tolerance);
			assertEquals(y + p[1], Color.green(c), tolerance);
		}
	}

	@Test
	public void cropOfAGalleryPhotoIsReturnedWrittenAndSetAsWallpaper() throws Exception {
		// Uses the first image row of the provider, so this crop runs on a content URI rather than
		// a file URI.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://media/local/images/media"), new String[] { "_id" }, null, null,
				null);
		assertTrue(c.moveToFirst());
		Uri uri = Uri.parse("content://media/local/images/media/" + c.getLong(0));
		c.close();
		File output = new File(tmp.getRoot(), "out.jpg");
		// With 4:3 aspect, wallpaper, return-data and EXTRA_OUTPUT all set, one crop is checked
		// three ways.
		start(uri, new Intent().putExtra("aspectX", 4).putExtra("aspectY", 3)
				.putExtra("spotlightX", 0.5f).putExtra("spotlightY", 0.5f)
				.putExtra("set-as-wallpaper", true).putExtra("return-data", true)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)));

		// The crop rectangle is copied here because the same rect is read again after the drags.
		RectF r = new RectF(mCropView.getCropRect());
		RectF border = mCropView.getBorderRect();
		drag(r.right, r.bottom - 20, 24, 6);   // right edge, lower half: grows by 32 x 24
		drag(r.centerX(), r.centerY(), -30, -10);   // body: moves
		RectF moved = mCropView.getCropRect();
		assertEquals(r.width() + 32, moved.width(), 0.01);
		assertEquals(r.height() + 24, moved.height(), 0.01);
		assertEquals(r.left - 30, moved.left, 0.01);
		assertEquals(r.top - 10, moved.top, 0.01);

		shadowOf(mActivity).clickMenuItem(R.id.action_crop_sure);
		for (long end = System.currentTimeMillis() + 5000; !mActivity.isFinishing()
				&& System.currentTimeMillis() < end;) {
			frames();
		}
		// scale turns view units into image pixels, since the border spans the image's 240
		// columns. For a 480-unit-wide border, scale is 0.5 and a 32-unit grow becomes 16 pixels.
		float scale = 240 / border.width();
		int x = Math.round((moved.left - border.left) * scale);
		int y = Math.round((moved.top - border.top) * scale);
		int w = Math.round(moved.width() * scale);
		int h = Math.round(moved.height() * scale);
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
		Intent result = shadowOf(mActivity).getResultIntent();
		// The returned bitmap and the wallpaper must match exactly; the JPEG file allows 4 per
		// channel for lossy encoding.
		assertPixels((Bitmap) result.getParcelableExtra("data"), x, y, w, h, 0);
		assertEquals(Uri.fromFile(output), result.getData());
		assertPixels(BitmapFactory.decodeFile(output.getPath()), x, y, w, h, 4);
		assertPixels(ShadowWallpaperManager.sBitmap, x, y, w, h, 0);
	}

	@Test
	public void cancelReturnsCanceledAndOutputXYScalesTheCrop() throws Exception {
		// With no extras, the crop has no fixed aspect ratio.
		start(Uri.fromFile(mFile), new Intent());
		// Cancel finishes at once, without pumping frames.
		shadowOf(mActivity).clickMenuItem(R.id.action_crop_cancel);
		assertTrue(mActivity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());

		// outputX and outputY fix the returned bitmap at 96x64.
		start(Uri.fromFile(mFile), new Intent().putExtra("return-data", true)
				.putExtra("outputX", 96).putExtra("outputY", 64));
		shadowOf(mActivity).clickMenuItem(R.id.action_crop_sure);
		for (long end = System.currentTimeMillis() + 5000; !mActivity.isFinishing()
				&& System.currentTimeMillis() < end;) {
			frames();
		}
		Bitmap data = shadowOf(mActivity).getResultIntent().getParcelableExtra("data");
		assertEquals("96x64", data.getWidth() + "x" + data.getHeight());
	}

	@Test
	public void draggingKeepsTheAspectRatio() throws Exception {
		start(Uri.fromFile(mFile), new Intent().putExtra("aspectX", 16).putExtra("aspectY", 9));
		RectF r = mCropView.getCropRect();
		// The initial rectangle already has the 16:9 ratio.
		assertEquals(16 / 9f, r.width() / r.height(), 0.001);
		// The drags grab the left edge near the top, the bottom edge near the left, the right edge
		// near the top and the bottom edge near the right.
		dragKeepsRatio(r.left, r.top + 5, -12, 3);
		dragKeepsRatio(r.left + 5, r.bottom, 2, 9);
		dragKeepsRatio(r.right, r.top + 5, -3, 10);
		dragKeepsRatio(r.right - 5, r.bottom, 7, 1);
	}

	private void dragKeepsRatio(float x, float y, float dx, float dy) {
		// The rectangle is copied before the drag, because getCropRect is read again afterwards.
		RectF before = new RectF(mCropView.getCropRect());
		drag(x, y, dx, dy);
		assertNotEquals(before, mCropView.getCropRect());
		assertEquals(16 / 9f, mCropView.getCropRect().width() / mCropView.getCropRect().height(),
				0.001);
	}

	@Test
	public void theRectangleStaysInsideTheImage() throws Exception {
		start(Uri.fromFile(mFile), new Intent());
		RectF r = mCropView.getCropRect();
		RectF border = mCropView.getBorderRect();
		// r is read again after the drags, so this test relies on it reflecting later changes.
		// before is a copy.
		RectF before = new RectF(r);
		// Pushing the body 1000 units upward leaves the rectangle unchanged.
		drag(r.centerX(), r.centerY(), 0, -1000);
		assertEquals(before, r);
		// Pulling each side 1000 units outward clamps it to the image border.
		drag(r.right, r.centerY(), 1000, 0);
		drag(r.left, r.centerY(), -1000, 0);
		assertEquals(border.left, r.left, 0);
		assertEquals(border.right, r.right, 0);

		start(Uri.fromFile(mFile), new Intent().putExtra("aspectX", 1).putExtra("aspectY", 1));
		r = mCropView.getCropRect();
		border = mCropView.getBorderRect();
		// With 1:1 aspect, pulling the right edge far outward keeps the rectangle square and
		// inside the border.
		drag(r.right, r.bottom - 5, 1000, 0);
		assertTrue(border.contains(r));
		assertEquals(r.width(), r.height(), 0.001);
	}
}
