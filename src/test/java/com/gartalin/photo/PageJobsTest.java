/*
 * Exercises the single photo page, its menu and the slideshow on three DCIM photos of different
 * shapes. Input goes to the GL surface as real key, touch and two-finger events, with the main
 * looper advanced between moves so the gesture detectors see time pass. State is read back by
 * reflection on scene and view fields. The slideshow runs on wall-clock time, so frames sleeps as
 * well as idling the looper.
 */
package com.gartalin.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.gartalin.opengl.GLView;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.stub.GalleryStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The photo page, its menu and the slideshow, driven from the grid of DCIM. */
public class PageJobsTest extends GalleryJobTest {

	/** Opens DCIM (a, b, c) in the grid and taps the photo at index. */
	private GLSingleView openPage(int index) throws Exception {
		// a is landscape, b portrait and c square, so each photo has a different shape.
		photo(0, "DCIM/a.jpg", 64, 48, Color.RED);
		photo(0, "DCIM/b.jpg", 48, 64, Color.GREEN);
		photo(0, "DCIM/c.jpg", 64, 64, Color.BLUE);
		launch(new Intent(Intent.ACTION_MAIN));
		// Tile 1 is the DCIM album. In this grid index 0 is c, so the page order is c, b, a.
		GalleryStart.tapItem((GLGridView) GalleryStart.field(top(), "mGLClusterView", "mGridView"), 1, false);
		GalleryStart.tapItem((GLGridView) GalleryStart.field(top(), "mGlView", "mGridView"), index, false);
		return (GLSingleView) GalleryStart.field(top(), "mGLSingleView");
	}

	private String title() {
		return String.valueOf(activity.getActionBar().getTitle());
	}

	private void menu(int id) {
		// A RoboMenuItem carries only the id, so no inflated menu is needed for the scene to act
		// on it.
		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(id));
		GalleryStart.settle();
	}

	private void key(GLView view, int keyCode) {
		// glContext is the surface view that receives the input events.
		View surface = (View) view.glContext();
		surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		GalleryStart.settle();
	}

	/** One finger from (x0, y) to (x1, y) in steps of 10 ms. */
	private void swipe(GLView view, float x0, float x1, float y) {
		View surface = (View) view.glContext();
		long down = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// Four moves and a final UP, spaced evenly. From 250 to 50 they fall at 210, 170, 130
			// and 90, with UP at 50.
			surface.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
					i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x0 + (x1 - x0) * i / 5, y, 0));
		}
		GalleryStart.settle();
	}

	private float scale(GLSingleView page) {
		return (Float) GalleryStart.field(page, "mCurrentScale");
	}

	/** Two fingers, centred on (x, y), spread from span0 to span1 apart. */
	private void pinch(GLView view, float x, float y, float span0, float span1) {
		View surface = (View) view.glContext();
		long down = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - span0 / 2, y, 0));
		// (1 << 8) puts pointer index 1 into the action's index bits, so the second finger is the
		// one going down.
		surface.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), x, y, span0));
		for (int i = 1; i <= 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The span grows in five even steps. From 180 to 300 it reads 204, 228, 252, 276 and
			// 300.
			surface.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, x, y, span0 + (span1 - span0) * i / 5));
		}
		surface.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | (1 << 8), x, y, span1));
		surface.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - span1 / 2, y, 0));
		GalleryStart.settle();
	}

	private MotionEvent fingers(long down, int action, float x, float y, float span) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// The two fingers sit span / 2 to either side of x.
			coords[i].x = x + (i == 0 ? -span : span) / 2;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The event has two finger pointers and comes from the touchscreen, as a pinch detector
		// expects.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0,
				android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void photoPage() throws Exception {
		GLSingleView page = openPage(0);
		assertEquals("c", title());
		key(page, KeyEvent.KEYCODE_DPAD_LEFT);
		// There is no photo before c, so moving left only shows a toast.
		assertEquals("This is the first picture", ShadowToast.getTextOfLatestToast());
		key(page, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("b", title());
		// Swiping right to left moves on to the next photo.
		swipe(page, 250, 50, 200);
		assertEquals("a", title());
		key(page, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("This is the last picture", ShadowToast.getTextOfLatestToast());
		swipe(page, 50, 250, 200);
		assertEquals("b", title());

		menu(R.id.action_zoomin);
		// The scale is 1.25 after one zoom in, then 1.0 and 0.75 after two zoom outs.
		assertEquals(1.25f, scale(page), 0.01f);
		menu(R.id.action_zoomout);
		menu(R.id.action_zoomout);
		assertEquals(0.75f, scale(page), 0.01f);
		pinch(page, 160, 200, 180, 300);
		assertTrue(scale(page) > 0.9f); // from 0.75, less the detector's slop

		// A tap brings up the bars and the thumbnail strip.
		GalleryStart.tap(page, 160, 150, false);
		GLGridView strip = (GLGridView) GalleryStart.field(page, "mThumbGridView");
		assertTrue(strip.isVisibility());
		GalleryStart.tapItem(strip, 0, false);
		// Strip tile 0 is c, so tapping it jumps back to the first photo.
		assertEquals("c", title());
		activity.onBackPressed(); // the first back hides the bars
		GalleryStart.settle();
		assertTrue(top() instanceof PhotoPageScene);
		activity.onBackPressed();
		GalleryStart.settle();
		assertTrue(top() instanceof PhotoGridScene);
	}

	@Test
	public void pageMenu() throws Exception {
		GLSingleView page = openPage(1);
		GalleryStart.tap(page, 160, 150, false); // the bars with the menu come on a tap
		// The URI of b, the page's current photo at index 1.
		android.net.Uri uri = page.getMediaItemList().get(1).getContentUri();
		activity.invalidateOptionsMenu();
		GalleryStart.settle();
		Object share = shadowOf(activity).getOptionsMenu().findItem(R.id.action_share).getActionProvider();
		// The share provider keeps its intent in the hidden ActivityChooserModel, which is keyed
		// by its history file name, so both are reached by reflection.
		Class<?> model = Class.forName("android.widget.ActivityChooserModel");
		Object chooser = model.getMethod("get", android.content.Context.class, String.class)
				.invoke(null, activity, GalleryStart.field(share, "mShareHistoryFileName"));
		Intent send = (Intent) model.getMethod("getIntent").invoke(chooser);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

		menu(R.id.action_turn_left);
		// Angles wrap within a full turn: a left turn from 0 gives 270, and two right turns from
		// there give 90.
		assertEquals(270f, GalleryStart.field(page, "mRotateAngle"));
		menu(R.id.action_turn_right);
		menu(R.id.action_turn_right);
		assertEquals(90f, GalleryStart.field(page, "mRotateAngle"));
		menu(R.id.action_fit_windows);
		assertTrue(page.getWindowsMode());
		ExifInterface exif = new ExifInterface(page.getMediaItemList().get(1).getFilePath());
		exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "0"); // auto
		exif.saveAttributes();
		menu(R.id.action_attribute);
		GLView close = (GLView) GalleryStart.field(page, "mCloseButton");
		assertTrue(close.isVisibility());
		assertEquals(1, GalleryStart.field(page, "mInfoTextureIndex"));
		com.gartalin.opengl.Texture info = (com.gartalin.opengl.Texture) GalleryStart.field(page, "mInfoTexture");
		assertTrue(info.isUploaded());
		// Draws the info texture's bitmap again, so the rendered text rows can be checked by
		// pixel.
		android.graphics.Bitmap rows = load(info);
		boolean whiteBalance = false; // a white row of text under the flash row
		for (int x = 8; x < 200; x++) {
			// Scans one pixel row for near-white text, whose blue channel is high.
			whiteBalance |= Color.blue(rows.getPixel(x, 121)) > 220;
		}
		assertTrue(whiteBalance);
		// Taps near the right end of the close button, at its vertical centre.
		GalleryStart.tap(close, 318, close.getBounds().centerY(), false);
		assertFalse(page.getInfoMode());

		menu(R.id.action_set_picture_as);
		Intent attach = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("android.intent.action.ATTACH_DATA", attach.getAction());
		assertEquals(uri, attach.getData());
		menu(R.id.action_doodle);
		Intent edit = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_EDIT + " " + uri + " image/*", edit.getAction() + " " + edit.getData() + " " + edit.getType());
		((android.opengl.GLSurfaceView) page.glContext()).requestRender();
		org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(16)); // a frame is due before the dialog
		menu(R.id.action_confirm_delete);
		// Deleting from the page leaves no dialog showing and removes b. The page then moves to a,
		// which leaves the list c, a.
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertFalse(new java.io.File(volumes[0], "DCIM/b.jpg").exists());
		assertEquals("PhotoPageScene \"a\" [c.jpg, a.jpg]", GalleryStart.describe(activity));

		menu(R.id.action_clip); // a crop nobody asked for is kept as a new photo beside a.jpg
		Intent crop = shadowOf(activity).getNextStartedActivity();
		// Crops the current photo, a, which sits at index 1 of the page list.
		assertEquals(PhotoPageScene.CROP_ACTION + " " + page.getMediaItemList().get(1).getContentUri(),
				crop.getAction() + " " + crop.getData());
		java.io.File source = new java.io.File(volumes[0], "DCIM/a.jpg");
		byte[] original = java.nio.file.Files.readAllBytes(source.toPath());
		// The crop activity is run with the same intent the page started.
		CropImage cropper = org.robolectric.Robolectric.buildActivity(CropImage.class, crop).setup().get();
		GLCropView cropView = (GLCropView) GalleryStart.field(cropper, "mCropView");
		// Waits until the decoded image reports a's width of 64.
		for (int i = 0; i < 20 && cropView.getImageWidth() != 64; i++) {
			GalleryStart.settle();
		}
		android.graphics.RectF area = cropView.getCropRect();
		// The border rect is the image on screen, so this factor turns view pixels into image
		// pixels.
		float scale = 64 / cropView.getBorderRect().width();
		shadowOf(cropper).clickMenuItem(R.id.action_crop_sure);
		for (int i = 0; i < 20 && !cropper.isFinishing(); i++) {
			GalleryStart.settle();
		}
		java.io.File kept = new java.io.File(volumes[0], "DCIM/a_crop.jpg");
		assertEquals(android.net.Uri.fromFile(kept), shadowOf(cropper).getResultIntent().getData());
		android.graphics.Bitmap cropped = android.graphics.BitmapFactory.decodeFile(kept.getPath());
		// The saved size is the crop rect in image pixels, rounded.
		assertEquals(Math.round(area.width() * scale) + "x" + Math.round(area.height() * scale),
				cropped.getWidth() + "x" + cropped.getHeight());
		int red = cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2);
		// The centre pixel must be near pure red, with a small allowance for JPEG error.
		assertTrue(Color.red(red) > 247 && Color.green(red) < 8 && Color.blue(red) < 8);
		// The source file is byte-for-byte unchanged.
		assertTrue(java.util.Arrays.equals(original, java.nio.file.Files.readAllBytes(source.toPath())));
		assertTrue(GalleryStart.lists(top()).contains("a_crop.jpg"));
	}

	/** Lets frames run for about ms of wall-clock time, the slideshows' clock. */
	private void frames(long ms) throws InterruptedException {
		// Runs on the wall clock, because the slideshow's clock does not follow the looper's fake
		// time.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** Runs frames until the slideshow on top shows another photo; gives its index. */
	private int advance() throws InterruptedException {
		PhotoSlideShowScene.GLShowView show = (PhotoSlideShowScene.GLShowView) GalleryStart.field(top(), "mGLShowView");
		int index = show.getCurrentIndex();
		// Up to 100 rounds of about 100 ms each, so about ten seconds at most.
		for (int i = 0; i < 100 && show.getCurrentIndex() == index; i++) {
			frames(100);
		}
		assertTrue(show.getCurrentIndex() != index);
		return show.getCurrentIndex();
	}

	@Test
	public void slideshow() throws Exception {
		openPage(0);
		activity.onBackPressed();
		GalleryStart.settle();
		Photo3DSetting.mSlideshowTimeout = 20000; // the quickest
		Photo3DSetting.mSlideShowMode = R.id.classicalMode;
		menu(R.id.action_slideshow);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// Pausing the activity must release the slideshow's wake lock, and resuming must take it
		// again.
		new Instrumentation().callActivityOnPause(activity);
		GalleryStart.settle();
		assertFalse(lock.isHeld());
		new Instrumentation().callActivityOnResume(activity);
		GalleryStart.settle();
		assertTrue(lock.isHeld());
		// the dice of the classical show give each transition in turn: column, window, cube, page
		GLSlideView slides = (GLSlideView) GalleryStart.field(top(), "mGLShowView", "mGLSlideView");
		// nextInt returns 0, 1, 2 and so on, so the choices cycle in order instead of at random.
		slides.random = new java.util.Random() {
			int next;
			@Override
			public int nextInt() {
				return next++;
			}
		};
		java.util.Set<Object> effects = new java.util.HashSet<Object>();
		for (int i = 0; i < 5; i++) {
			advance();
			effects.add(slides.mShowEffect.getClass());
		}
		// Five photo changes cover four distinct effect classes.
		assertEquals(4, effects.size());
		activity.onBackPressed();
		GalleryStart.settle();
		assertTrue(top() instanceof PhotoGridScene);

		GalleryStart.tapItem((GLGridView) GalleryStart.field(top(), "mGlView", "mGridView"), 0, false);
		GLSingleView page = (GLSingleView) GalleryStart.field(top(), "mGLSingleView");
		GalleryStart.tap(page, 160, 150, false);
		GLView play = (GLView) GalleryStart.field(page, "mPlayButton");
		// Each mode starts from the page's play button. Back then returns to the page at the photo
		// the show reached, and the title shows that photo's name.
		for (int mode : new int[] { R.id.floatMode, R.id.loopMode, R.id.fadeIn }) {
			Photo3DSetting.mSlideShowMode = mode;
			GalleryStart.tap(play, play.getBounds().centerX(), play.getBounds().centerY(), false);
			int index = advance();
			activity.onBackPressed();
			GalleryStart.settle();
			assertEquals(index, GalleryStart.field(page, "mCurrentIndex"));
			assertEquals(page.getMediaItemList().get(index).getName(), title());
		}
	}
}
