/*
 * Base for Robolectric tests that drive the gallery activity end to end. Before each test it
 * resets the volume folders and the in-memory settings. Subclasses write JPEG photos into a volume
 * with photo, start the activity with launch, and then read the scene on top of the scene manager.
 */
package com.gartalin.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.gartalin.opengl.Texture;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.scene.Scene;
import com.gartalin.stub.GalleryStart;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/** Base of the gallery job tests: three volume folders, photos written into them, the start. */
@RunWith(RobolectricTestRunner.class)
public abstract class GalleryJobTest {

	/**
	 * Indexed by device number: photo(dev, ...) writes under volumes[dev], so dev must fall within
	 * what TestVolumes.reset returns.
	 */
	protected File[] volumes;
	protected PhotoMainActivity activity;

	@Before
	public void setUpVolumes() {
		volumes = TestVolumes.reset();
		// Photo3DSetting holds static fields that outlive a test in the same JVM, so they are
		// reset before every test.
		freshProcess();
	}

	/** A new process: the settings held in memory are back at their defaults. */
	protected static void freshProcess() {
		Photo3DSetting.mSlideshowTimeout = 2000;
		Photo3DSetting.mPhotoFilterSize = 0;
		Photo3DSetting.mStgDeviceType = 0;
		Photo3DSetting.mSlideShowMode = R.id.classicalMode;
		Photo3DSetting.mSortMode = 1;
	}

	/** Writes a width x height JPEG of one colour as name under device dev's folder. */
	protected File photo(int dev, String name, int width, int height, int color) throws Exception {
		File file = new File(volumes[dev], name);
		// Creates the parent folders so that a name can carry an album folder such as DCIM/.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	protected PhotoMainActivity launch(Intent intent) {
		activity = GalleryStart.launch(intent);
		return activity;
	}

	/** The bitmap that texture draws when it loads. */
	protected Bitmap load(Texture texture) throws Exception {
		// load is not public, so it is reached by reflection; it takes the activity as its
		// Context, so launch must run first.
		Method load = Texture.class.getDeclaredMethod("load", Context.class);
		load.setAccessible(true);
		return (Bitmap) load.invoke(texture, activity);
	}

	protected Scene top() {
		return activity.getWorkContext().mSceneManager.getTopScene();
	}
}
