/*
 * Starts the gallery with intents such as another app would send. These view a file URI, a content
 * URI or a URI without a scheme, pick a photo with or without a crop, and set a wallpaper. View
 * cases read the page scene's current photo from the single view's list and index. Pick cases tap
 * through the DCIM album and check the activity result or the next started activity.
 */
package com.gartalin.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.gartalin.data.MediaItem;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.stub.GalleryStart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Open an image from outside, pick, set wallpaper. */
public class OutsideJobsTest extends GalleryJobTest {

	/**
	 * Gives a folder outside every volume; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The photo the page shows. */
	private MediaItem shown() {
		ArrayList<?> list = (ArrayList<?>) GalleryStart.field(top(), "mGLSingleView", "mMediaItemList");
		// mCurrentIndex comes back boxed from reflection, so it is cast to Integer before it is
		// used as a list index.
		return (MediaItem) list.get((Integer) GalleryStart.field(top(), "mGLSingleView", "mCurrentIndex"));
	}

	private String page() {
		// For example "PhotoPageScene [b.jpg, a.jpg]": the scene class name, then the names the
		// scene lists.
		return top().getClass().getSimpleName() + " " + GalleryStart.lists(top());
	}

	@Test
	public void viewOpensFileContentAndOtherUris() throws Exception {
		photo(0, "DCIM/a.jpg", 40, 30, 0xffff0000);
		File b = photo(0, "DCIM/b.jpg", 40, 30, 0xff00ff00);
		photo(0, "Pics/c.jpg", 40, 30, 0xff0000ff);
		launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(b)));
		// A file inside a volume opens with the other photos of its folder, and the viewed photo
		// comes first; c from Pics is not listed.
		assertEquals("PhotoPageScene [b.jpg, a.jpg]", page());
		assertEquals(b.getPath(), shown().getFilePath());

		Uri content = Uri.parse("content://media/local/images/media/2");
		launch(new Intent(Intent.ACTION_VIEW, content));
		assertEquals(content, shown().getContentUri());
		// For a content URI only membership is checked, because the order is not fixed.
		assertTrue(page(), GalleryStart.lists(top()).containsAll(Arrays.asList("a.jpg", "b.jpg")));

		// Outside every volume: an external URI, its folder's images scanned around it.
		File dir = tmp.newFolder("out", "sub").getParentFile();
		File x = new File(dir, "x.jpg");
		// photo only writes under a volume, so each image is written there and then moved out.
		photo(0, "x.jpg", 10, 10, 0xff000000).renameTo(x);
		photo(0, "y.png", 10, 10, 0xff000000).renameTo(new File(dir, "y.png"));
		launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(x)));
		ArrayList<String> names = new ArrayList<String>(GalleryStart.lists(top()));
		// Sorted because the scan order is not part of what is checked.
		Collections.sort(names);
		assertEquals("[x.jpg, y.png]", names.toString());
		assertEquals(x.getPath(), shown().getFilePath());
	}

	@Test
	public void viewWithoutSchemeOpensAsExternalUri() throws Exception {
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("/elsewhere/y.png")));
		assertEquals("PhotoPageScene [y.png]", page());
	}

	/** Starts the gallery with intent, taps the DCIM album, then its first photo. */
	private MediaItem pickFirstOfDcim(Intent intent) throws Exception {
		photo(0, "DCIM/a.jpg", 40, 30, 0xffff0000);
		photo(0, "Pics/c.jpg", 40, 30, 0xff0000ff);
		launch(intent.setType("image/*"));
		// Tile 1 is the DCIM album.
		GalleryStart.tapItem((GLGridView) GalleryStart.field(top(), "mGLClusterView", "mGridView"), 1, false);
		// The first photo of the grid's adapter list is read before the tap that picks it.
		MediaItem item = (MediaItem) ((ArrayList<?>) GalleryStart.field(top(), "mGlView", "mPhotoAdapter", "mList")).get(0);
		GalleryStart.tapItem((GLGridView) GalleryStart.field(top(), "mGlView", "mGridView"), 0, false);
		// In every pick flow the tap ends the activity.
		assertTrue(activity.isFinishing());
		return item;
	}

	@Test
	public void pickReturnsTheChosenPhoto() throws Exception {
		MediaItem item = pickFirstOfDcim(new Intent(Intent.ACTION_GET_CONTENT));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(item.getContentUri(), shadowOf(activity).getResultIntent().getData());
	}

	@Test
	public void pickWithCropGoesOnToCrop() throws Exception {
		MediaItem item = pickFirstOfDcim(new Intent(Intent.ACTION_PICK).putExtra("crop", "true"));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(item.getContentUri(), crop.getData());
		// The crop must hand back its bitmap in the result and keep the aspect ratio set by
		// aspectX and its partner extra.
		assertTrue(crop.getBooleanExtra("return-data", false));
		assertEquals(1, crop.getIntExtra("aspectX", 0));
	}

	@Test
	public void setWallpaperCropsTheChosenPhoto() throws Exception {
		MediaItem item = pickFirstOfDcim(new Intent(Intent.ACTION_SET_WALLPAPER));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(item.getContentUri(), crop.getData());
		assertTrue(crop.getBooleanExtra("set-as-wallpaper", false));
		// The wallpaper crop takes the device's desired wallpaper width as its aspect, and it
		// carries a spotlight position.
		assertEquals(activity.getWallpaperDesiredMinimumWidth(), crop.getIntExtra("aspectX", 0));
		assertTrue(crop.getFloatExtra("spotlightX", 0) > 0);
	}
}
