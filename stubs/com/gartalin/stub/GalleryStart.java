/*
 * The start: stands in for the Android device that launches the gallery. Under Robolectric it
 * does the host's part: it puts the media provider stand-in over the volume folders that the
 * system properties photo.volume.0..2 name, starts PhotoMainActivity with the intent that the
 * properties photo.action and photo.data give (none: the launcher), lets the frames and the
 * worker run, and prints what is on screen: the scene on top, the action-bar title and what that
 * scene lists. The tests use its host steps (launch, settle, tap) to drive the gallery the same way.
 */
package com.gartalin.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.photo.PhotoMainActivity;
import com.gartalin.scene.Scene;

import host.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryStart {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(GalleryStart.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		Intent intent = new Intent(System.getProperty("photo.action", Intent.ACTION_MAIN));
		String data = System.getProperty("photo.data", "");
		if (!data.isEmpty()) {
			intent.setDataAndType(Uri.parse(data), "image/*");
		}
		System.out.println(describe(launch(intent)));
	}

	/** Registers the media provider stand-in and starts the gallery with intent. */
	public static PhotoMainActivity launch(Intent intent) {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		PhotoMainActivity activity = Robolectric.buildActivity(PhotoMainActivity.class, intent)
				.setup().get();
		settle();
		return activity;
	}

	/** Lets the GL frames, the UI thread and the worker thread run for about two seconds. */
	public static void settle() {
		// On a device these two seconds pass in real time. Here each idleFor advances
		// Robolectric's main-looper clock by 50 ms, 40 × 50 = 2000 ms in all, while other threads
		// get only 40 × 10 = 400 ms of real sleep.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** A finger down and up at (x, y) of the GL surface, or a long press when hold is set. */
	public static void tap(GLView view, float x, float y, boolean hold) {
		View surface = (View) view.glContext();
		long now = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Unlike a finger, the up event carries its own time as its down time. A held press is
		// just a 1000 ms advance of the looper clock, which is past Android's default long-press
		// timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? 1000 : 50));
		now = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Taps item index of grid, at its centre on the surface. */
	public static void tapItem(GLGridView grid, int index, boolean hold) {
		float[] xy = new float[2];
		grid.findItemXY(index, xy);
		android.graphics.Rect bounds = new android.graphics.Rect();
		grid.getSurfaceRect(bounds);
		tap(grid, bounds.left + xy[0], bounds.top + xy[1], hold);
	}

	/** The top scene's class, the action-bar title and the names that scene lists. */
	public static String describe(PhotoMainActivity activity) {
		Scene scene = activity.getWorkContext().mSceneManager.getTopScene();
		if (scene == null) {
			return "no scene";
		}
		return scene.getClass().getSimpleName() + " \"" + activity.getActionBar().getTitle()
				+ "\" " + lists(scene);
	}

	/** What scene lists: the groups of a cluster or group scene, the photos of a grid or page. */
	public static List<String> lists(Scene scene) {
		List<String> names = new ArrayList<String>();
		Object set = field(scene, "mGLClusterView", "mPhotoAdapter", "mMediaSet");
		if (set == null) {
			set = field(scene, "mGlGroupView", "mPhotoAdapter", "mMediaSet");
		}
		if (set instanceof MediaSet) {
			MediaSet groups = (MediaSet) set;
			for (int i = 0; i < groups.getSubMediaSetCount(); i++) {
				MediaSet group = groups.getSubMediaSet(i);
				names.add(group.getName() + " (" + group.getMediaItemCount() + ")");
			}
			return names;
		}
		Object items = field(scene, "mGlView", "mPhotoAdapter", "mList");
		if (items == null) {
			items = field(scene, "mGLSingleView", "mMediaItemList");
		}
		if (items instanceof List) {
			for (Object item : (List<?>) items) {
				names.add(((MediaItem) item).getDisplayName());
			}
		}
		return names;
	}

	/** Follows the named fields from object, or gives null where one is missing. */
	public static Object field(Object object, String... names) {
		for (String name : names) {
			Field found = null;
			for (Class<?> c = object.getClass(); c != null && found == null; c = c.getSuperclass()) {
				try {
					found = c.getDeclaredField(name);
				} catch (NoSuchFieldException e) {
					// look in the superclass
				}
			}
			if (found == null) {
				return null;
			}
			try {
				found.setAccessible(true);
				object = found.get(object);
			} catch (IllegalAccessException e) {
				return null;
			}
			if (object == null) {
				return null;
			}
		}
		return object;
	}
}
