/*
 * Runs the gallery activity end to end on photos spread over two volumes and checks its cluster
 * scene. It covers the listed albums and their tile textures, the device and grouping spinners in
 * the action bar, select mode and album deletion, refresh, and the settings and about dialogs. It
 * also covers scanner progress broadcasts and media mount and eject broadcasts. Every action on
 * the activity is followed by GalleryStart.settle() before its effect is read; screen(), tile()
 * and title() then read the top scene, the texture cache and the action bar title. restart() ends
 * the activity and its process before launching again, so settings are checked across that
 * teardown.
 */
package com.gartalin.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.gartalin.data.MediaSet;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.photo.WorkContext.AlbumsTexture;
import com.gartalin.photo.texture.TitleTexture;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.stub.GalleryStart;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The cluster scene's jobs: albums, device, grouping, select mode, settings, mount events. */
public class ClusterJobsTest extends GalleryJobTest {

	private void start() throws Exception {
		// Three photos go in two folders on volume 0 and one goes on volume 1. All share one
		// modification time, so the time grouping puts them on a single day.
		for (File taken : new File[] { photo(0, "DCIM/a.jpg", 64, 48, 0xffff0000),
				photo(0, "DCIM/b.jpg", 64, 48, 0xff00ff00),
				photo(0, "Pics/c.jpg", 48, 64, 0xff0000ff),
				photo(1, "Card/d.jpg", 64, 48, 0xffffff00) }) {
			taken.setLastModified(1400000000000L); // May 13, 2014
		}
		// A plain MAIN intent opens the gallery on its default cluster scene.
		launch(new Intent(Intent.ACTION_MAIN));
	}

	/** Back leaves the gallery, the system ends it and its process, and the launcher starts it. */
	private void restart() {
		activity.onBackPressed();
		GalleryStart.settle();
		assertTrue(activity.isFinishing());
		// The finishing activity is paused, stopped and destroyed in that order before
		// freshProcess(), so anything expected after relaunch must be stored by then.
		Instrumentation host = new Instrumentation();
		host.callActivityOnPause(activity);
		host.callActivityOnStop(activity);
		host.callActivityOnDestroy(activity);
		freshProcess();
		launch(new Intent(Intent.ACTION_MAIN));
	}

	/** The top scene and what it lists. */
	private String screen() {
		return top().getClass().getSimpleName() + " " + GalleryStart.lists(top());
	}

	private GLGridView grid(String view) {
		// Reads mGridView through reflection, from the named view field of the top scene.
		return (GLGridView) GalleryStart.field(top(), view, "mGridView");
	}

	/** The textures drawn for tile index of the cluster grid (0: the "all" tile). */
	private AlbumsTexture tile(int index) {
		MediaSet set = (MediaSet) GalleryStart.field(top(), "mGLClusterView", "mPhotoAdapter",
				"mMediaSet");
		// The cache is keyed by set path string. Index 2, for example, reads sub set 1, which is
		// Pics in the folder grouping.
		String key = (index == 0 ? set : set.getSubMediaSet(index - 1)).getPath().toString();
		return activity.getWorkContext().mAlbumsTextureCache.get(key);
	}

	private String tileText(int index) {
		AlbumsTexture tile = tile(index);
		// Returns the long title plus the number of frame textures, for example "DCIM (2): 1".
		return GalleryStart.field(tile.mTitleTexture, "mLongTitle") + ": "
				+ tile.mFrameTextureList.size();
	}

	private void select(int id) {
		// The menu item is built from its id alone and passed straight to onOptionsItemSelected.
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		GalleryStart.settle();
	}

	private Spinner spinner(int id) {
		// Both spinners and the sync label live in the action bar's custom view.
		return activity.getActionBar().getCustomView().findViewById(id);
	}

	private void spinner(int id, int position) {
		spinner(id).setSelection(position);
		GalleryStart.settle();
	}

	private void send(String action, String path) {
		activity.sendBroadcast(new Intent(action, Uri.parse("file://" + path)));
		GalleryStart.settle();
	}

	private String title() {
		return String.valueOf(activity.getActionBar().getTitle());
	}

	/** Clicks the button in the action view of a select-mode menu item. */
	private void click(int item, int button) {
		shadowOf(activity).getOptionsMenu().findItem(item).getActionView().findViewById(button)
				.performClick();
		GalleryStart.settle();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Row position of the Settings dialog, opened from the menu. */
	private View setting(int position) {
		select(R.id.action_settings);
		// The row view is taken straight from the adapter. Per the tests, position 0 is the size
		// filter, 1 the slideshow speed and 2 the mode radios.
		ListView list = dialog().findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	/** Moves a settings seek bar one step right with the arrow key, as a user does. */
	private void stepRight(View row, int seekBarId) {
		row.findViewById(seekBarId).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
	}

	private void button(int which) {
		// which is a DialogInterface.BUTTON_* constant, applied to the latest dialog.
		dialog().getButton(which).performClick();
		GalleryStart.settle();
	}

	@Test
	public void browseAlbums() throws Exception {
		start();
		// Card/d.jpg sits on volume 1, so device 0 lists only DCIM and Pics.
		assertEquals("PhotoClusterScene [DCIM (2), Pics (1)]", screen());
		assertEquals("All: 1", tileText(0));
		assertEquals("DCIM (2): 1", tileText(1));
		assertEquals("Pics (1): 1", tileText(2));
		// an item narrower than the title's "...(2)" tail still gets its title
		TitleTexture narrow = (TitleTexture) tile(1).mTitleTexture;
		// The width set here is the width load() must produce.
		narrow.setItemWH(20, 20);
		assertEquals(20, load(narrow).getWidth());
	}

	private void progress(String volume, String progress) {
		// Progress arrives as a percentage string, keyed to a volume name.
		activity.sendBroadcast(new Intent("com.gartalin.scanner.progress")
				.putExtra("volume", volume).putExtra("progress", progress));
		GalleryStart.settle();
	}

	@Test
	public void scanProgressOfTheShownDevice() throws Exception {
		start();
		TextView label = activity.getActionBar().getCustomView().findViewById(R.id.sync_label);
		progress("local", "48");
		assertEquals("48%", label.getText().toString());
		progress("local", "100");
		// A value of 100 hides the label instead of showing "100%".
		assertEquals(View.INVISIBLE, label.getVisibility());
		// Spinner position 1 shows the volume holding Card. Its "sdcard" progress then shows the
		// label again.
		spinner(R.id.spinner1, 1);
		assertEquals("PhotoClusterScene [Card (1)]", screen());
		progress("sdcard", "42");
		assertEquals("42%", label.getText().toString());
		assertEquals(View.VISIBLE, label.getVisibility());
	}

	@Test
	public void switchGrouping() throws Exception {
		// e gets an older modification time, which the time grouping shows as Jan 1, 2010.
		photo(0, "Old/e.jpg", 64, 48, 0xff000000).setLastModified(1262347200000L);
		start();
		ContentValues people = new ContentValues();
		people.put("people", "Ann");
		// Provider rows are matched by display name: a gets the person Ann and b gets coordinates
		// near 51.48, 0.
		activity.getContentResolver().update(Uri.parse("content://media/local/images/media"),
				people, "_display_name = ?", new String[] { "a.jpg" });
		ContentValues meridian = new ContentValues();
		meridian.put("latitude", 51.4779);
		meridian.put("longitude", 0.0);
		activity.getContentResolver().update(Uri.parse("content://media/local/images/media"),
				meridian, "_display_name = ?", new String[] { "b.jpg" });
		spinner(R.id.spinner2, 1);
		// Spinner2 positions: 1 groups by time, 2 by location (51.4779 shown as 51.5), 3 by
		// people, and 0 returns to folders.
		assertEquals("PhotoClusterScene [May 13, 2014 (3), Jan 1, 2010 (1)]", screen());
		spinner(R.id.spinner2, 2);
		assertEquals("PhotoClusterScene [51.5, 0.0 (1), UnknownLocation (3)]", screen());
		spinner(R.id.spinner2, 3);
		assertEquals("PhotoClusterScene [Ann (1), UnknownPeople (3)]", screen());
		// The tile for the UnknownPeople group carries the long title "Unknown (3)".
		assertEquals("Unknown (3): 1", tileText(2));
		spinner(R.id.spinner2, 0);
		assertEquals("PhotoClusterScene [DCIM (2), Old (1), Pics (1)]", screen());
	}

	@Test
	public void selectAndDeleteAlbums() throws Exception {
		start();
		select(R.id.action_select_album);
		click(R.id.action_delete, R.id.menu_delete);
		// Delete with an empty selection only shows a toast.
		assertEquals("Nothing is selected", ShadowToast.getTextOfLatestToast());
		// Index 2 is Pics, since tile 0 is the "all" tile.
		GalleryStart.tapItem(grid("mGLClusterView"), 2, false);
		assertEquals("Selected(1)", title());
		// Select-all toggles. The first press selects both albums but not the "all" tile; the
		// second press clears the selection.
		click(R.id.action_select_all, R.id.menu_selectall);
		assertEquals("Selected(2)", title());
		click(R.id.action_select_all, R.id.menu_selectall);
		assertEquals("Selected(0)", title());
		GalleryStart.tapItem(grid("mGLClusterView"), 2, false);
		click(R.id.action_delete, R.id.menu_delete);
		// Confirming removes the album from the list and its photo from disk.
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("PhotoClusterScene [DCIM (2)]", screen());
		assertFalse(new File(volumes[0], "Pics/c.jpg").exists());
	}

	@Test
	public void refreshSettingsAbout() throws Exception {
		photo(0, "Big/f.jpg", 3000, 3000, 0xff808080); // about 53 KB
		start();
		// Big sorts first, so it is tile 1. Refresh rebuilds the tile textures, so the cache then
		// holds a new object.
		AlbumsTexture shown = tile(1);
		select(R.id.action_refresh);
		assertNotSame(shown, tile(1));
		assertEquals("Big (1): 1", tileText(1));

		View filter = setting(0);
		// One step right sets the filter to 51 KB. Confirming hides every album whose photos fall
		// below that size, leaving only Big.
		stepRight(filter, 0);
		assertEquals("51 KB", ((TextView) filter.findViewById(R.id.right_text)).getText());
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("PhotoClusterScene [Big (1)]", screen());

		select(R.id.about);
		assertEquals("Photo", shadowOf(dialog()).getTitle());
		assertEquals("Version 1.0", shadowOf(dialog()).getMessage());
	}

	@Test
	public void ejectClosesScenesAndFallsBack() throws Exception {
		start();
		spinner(R.id.spinner1, 1);
		// Opens the Card album, then its first photo.
		GalleryStart.tapItem(grid("mGLClusterView"), 1, false);
		GalleryStart.tapItem(grid("mGlView"), 0, false);
		assertEquals("PhotoPageScene [d.jpg]", screen());
		// Ejecting the shown device closes the page and grid scenes, returns to device 0's albums
		// and resets spinner1 to 0.
		send(Intent.ACTION_MEDIA_EJECT, "/mnt/sdcard");
		assertEquals("PhotoClusterScene [DCIM (2), Pics (1)]", screen());
		assertEquals(0, spinner(R.id.spinner1).getSelectedItemPosition());

		spinner(R.id.spinner1, 1);
		// Mounting the shown device again rebuilds its tile textures.
		AlbumsTexture shown = tile(1);
		send(Intent.ACTION_MEDIA_MOUNTED, "/mnt/sdcard");
		assertNotSame(shown, tile(1));
		assertEquals("PhotoClusterScene [Card (1)]", screen());
	}

	@Test
	public void selectTitleCountsTheSelection() throws Exception {
		start();
		// tapItem with true on the "all" tile enters select mode without selecting anything.
		GalleryStart.tapItem(grid("mGLClusterView"), 0, true);
		assertEquals("Selected(0)", title());
		// Back leaves select mode.
		activity.onBackPressed();
		GalleryStart.settle();
		GalleryStart.tapItem(grid("mGLClusterView"), 1, true);
		assertEquals("Selected(1)", title());
		GalleryStart.tapItem(grid("mGLClusterView"), 2, false);
		assertEquals("Selected(2)", title());
		// Tapping a selected album again deselects it.
		GalleryStart.tapItem(grid("mGLClusterView"), 1, false);
		assertEquals("Selected(1)", title());
		activity.onBackPressed();
		GalleryStart.settle();
		// Select mode entered from the menu starts empty; the earlier selection is not kept.
		select(R.id.action_select_album);
		assertEquals("Selected(0)", title());
	}

	@Test
	public void settingsKeptAcrossRestart() throws Exception {
		start();
		View time = setting(1);
		assertEquals("Slideshow speed", ((TextView) time.findViewById(R.id.adap_title)).getText());
		// One step right moves the speed to the 3.0 read back at the end.
		stepRight(time, 1);
		button(DialogInterface.BUTTON_POSITIVE);
		stepRight(setting(0), 0);
		button(DialogInterface.BUTTON_POSITIVE);
		// Each radio is checked and the dialog closed with the negative button. The choice is
		// still expected to be checked after a restart.
		for (int mode : new int[] { R.id.floatMode, R.id.loopMode, R.id.fadeIn, R.id.classicalMode }) {
			((RadioButton) setting(2).findViewById(mode)).setChecked(true);
			button(DialogInterface.BUTTON_NEGATIVE);
			restart();
			assertTrue(((RadioButton) setting(2).findViewById(mode)).isChecked());
			button(DialogInterface.BUTTON_NEGATIVE);
		}
		// Both values, confirmed with the positive button, must survive all four restarts.
		assertEquals("3.0", ((TextView) setting(1).findViewById(R.id.right_text)).getText());
		assertEquals("51 KB", ((TextView) setting(0).findViewById(R.id.right_text)).getText());
	}

	@Test
	public void albumsStartedWithoutDataOpenAnAlbum() throws Exception {
		start();
		// Pushes a second cluster scene with null data on top of the first.
		activity.getWorkContext().mSceneManager.startScene(PhotoClusterScene.class, null);
		GalleryStart.settle();
		// Tapping album tile 1 opens a grid scene listing DCIM's two photos.
		GalleryStart.tapItem(grid("mGLClusterView"), 1, false);
		assertEquals(2, GalleryStart.lists(top()).size());
		assertTrue(top() instanceof PhotoGridScene);
	}

	@Test
	public void ejectOfAnotherDeviceIgnored() throws Exception {
		start();
		spinner(R.id.spinner1, 1);
		GalleryStart.tapItem(grid("mGLClusterView"), 1, false);
		// /mnt/udisk is not the shown device, so the grid scene stays open and back still returns
		// to Card's albums.
		send(Intent.ACTION_MEDIA_EJECT, "/mnt/udisk");
		assertEquals("PhotoGridScene [d.jpg]", screen());
		activity.onBackPressed();
		GalleryStart.settle();
		assertEquals("PhotoClusterScene [Card (1)]", screen());
	}
}
