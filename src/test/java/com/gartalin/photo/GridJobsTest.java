/*
 * Drives the album cluster, the photo grid and the group grid through menus, action-view buttons,
 * popups and taps. Afterwards it checks the names the top scene lists, the action bar title and
 * the files left on disk. Each helper that starts work calls GalleryStart.settle, so queued work
 * and UI messages finish before the asserts run. Tests that race a load first block the worker
 * with holdWorker. The photos get distinct modification times, so sorting and grouping by time
 * give fixed orders.
 */
package com.gartalin.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.scene.Scene;
import com.gartalin.stub.GalleryStart;
import com.gartalin.util.WorkReq;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The photo grid and the group grid, driven as a user does. */
public class GridJobsTest extends GalleryJobTest {

	/**
	 * The dcim photos lie one day apart, so grouping by time puts each photo in a group of its
	 * own.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	/**
	 * A fixed base modification time keeps the time orders independent of when the test runs.
	 */
	private static final long T = 1600000000000L;

	/** DCIM holds b (red, newest), C (blue, oldest) and a (green), each on its own day. */
	private void dcim() throws Exception {
		// By time the order is b, a, C. By name, ignoring case, it is a, b, C; a case-sensitive
		// sort would put C first.
		photo(0, "DCIM/b.jpg", 40, 30, Color.RED).setLastModified(T + 2 * DAY);
		photo(0, "DCIM/C.jpg", 40, 30, Color.BLUE).setLastModified(T);
		photo(0, "DCIM/a.jpg", 40, 30, Color.GREEN).setLastModified(T + DAY);
	}

	private MenuItem item(int id) {
		// Rebuilds the options menu and idles the main looper, so the item's checked state and
		// action view match the current scene and mode.
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getOptionsMenu().findItem(id);
	}

	private void menu(int id) {
		activity.onOptionsItemSelected(item(id));
		GalleryStart.settle();
	}

	/** Clicks the button of the select-mode action view of menu item itemId. */
	private void action(int itemId, int buttonId) {
		item(itemId).getActionView().findViewById(buttonId).performClick();
		GalleryStart.settle();
	}

	/** Picks a row of the OptionsMenu popup. */
	private void option(int row) {
		// The popup is the latest AlertDialog, and its view is the ListView of choices; row serves
		// as both position and id.
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		list.performItemClick(null, row, row);
		GalleryStart.settle();
		// A second round lets work queued during the first round finish too.
		GalleryStart.settle();
	}

	private void confirmDelete() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		GalleryStart.settle();
		GalleryStart.settle();
	}

	private void tap(String view, int index, boolean hold) {
		// Finds the GLGridView inside the named view field of the top scene. hold true gives a
		// long press, which starts selection on the tapped photo.
		GalleryStart.tapItem((GLGridView) GalleryStart.field(top(), view, "mGridView"), index, hold);
	}

	private List<String> shown() {
		return GalleryStart.lists(top());
	}

	private String title() {
		return activity.getActionBar().getTitle().toString();
	}

	/** Holds the worker thread, as a slow load does, until the latch is counted down. */
	private CountDownLatch holdWorker() {
		final CountDownLatch held = new CountDownLatch(1);
		// Anything queued on the work thread after this request waits behind it until countDown,
		// which keeps a load pending.
		activity.getWorkContext().mWorkThread.addReq(new WorkReq() {
			public void execute() {
				try {
					// An interrupt also ends the wait, so the worker never stays stuck.
					held.await();
				} catch (InterruptedException e) {
					// let the worker go on
				}
			}

			public void cancel() {
			}
		});
		return held;
	}

	/** The path of album index of the cluster scene, or of the set of all its albums for -1. */
	private String albums(int index) {
		// Follows the fields from the cluster view to its adapter and then to the MediaSet of all
		// albums.
		MediaSet set = (MediaSet) GalleryStart.field(top(), "mGLClusterView", "mPhotoAdapter", "mMediaSet");
		// With only DCIM and Pics present, albums(0) is the DCIM path.
		return (index < 0 ? set : set.getSubMediaSet(index)).getPath().toString();
	}

	@Test
	public void opensAllAndSortsByName() throws Exception {
		// Two albums exist, so cluster tile 0 is the set of all photos, and it spans both folders.
		photo(0, "DCIM/b.jpg", 40, 30, Color.RED).setLastModified(T + DAY);
		photo(0, "Pics/a.jpg", 40, 30, Color.RED).setLastModified(T);
		launch(new Intent(Intent.ACTION_MAIN));
		tap("mGLClusterView", 0, false);
		assertTrue(top() instanceof PhotoGridScene);
		menu(R.id.action_sort_by_time);
		// Newest first: b at T + DAY comes before a at T.
		assertEquals(Arrays.asList("b.jpg", "a.jpg"), shown());
		menu(R.id.action_sort_by_name);
		assertEquals(Arrays.asList("a.jpg", "b.jpg"), shown());
		assertTrue(item(R.id.action_sort_by_name).isChecked());
	}

	@Test
	public void allClosedBeforeItsLoadEnds() throws Exception {
		dcim();
		launch(new Intent(Intent.ACTION_MAIN));
		// The worker is blocked before the tap, so the grid's load is still pending when back
		// closes the grid.
		CountDownLatch held = holdWorker();
		tap("mGLClusterView", 0, false);
		activity.onBackPressed();
		GalleryStart.settle();
		held.countDown();
		// When the held load finally runs, it must not bring the closed grid back.
		GalleryStart.settle();
		assertTrue(top() instanceof PhotoClusterScene);
	}

	@Test
	public void changeAndSortBeforeTheAlbumHasLoaded() throws Exception {
		dcim();
		launch(new Intent(Intent.ACTION_MAIN));
		CountDownLatch held = holdWorker();
		Bundle data = new Bundle();
		data.putString(PhotoGridScene.GRID_MEDIA_PATH_KEY, albums(0));
		// Starts the grid directly, so the change notification and the sort below reach it before
		// its load has run.
		activity.getWorkContext().mSceneManager.startScene(PhotoGridScene.class, data);
		// before the grid's UI-thread handler and its list are there
		activity.getContentResolver().notifyChange(Uri.parse("content://media/local/images/media"), null);
		menu(R.id.action_sort_by_name);
		held.countDown();
		GalleryStart.settle();
		// Neither the early change nor the early sort is lost: once loaded, the list is in name
		// order.
		assertEquals(Arrays.asList("a.jpg", "b.jpg", "C.jpg"), shown());
	}

	@Test
	public void sortsByCaselessNameNewestTimeAndHighestColour() throws Exception {
		dcim();
		launch(new Intent(Intent.ACTION_MAIN));
		tap("mGLClusterView", 1, false);
		menu(R.id.action_sort_by_name);
		assertEquals(Arrays.asList("a.jpg", "b.jpg", "C.jpg"), shown());
		menu(R.id.action_sort_by_time);
		assertEquals(Arrays.asList("b.jpg", "a.jpg", "C.jpg"), shown());
		menu(R.id.action_sort_by_color);
		// Sorting by colour gives blue C first, then green a, then red b.
		assertEquals(Arrays.asList("C.jpg", "a.jpg", "b.jpg"), shown());
	}

	@Test
	public void groupsByTimeAndOpensAGroup() throws Exception {
		dcim();
		launch(new Intent(Intent.ACTION_MAIN));
		tap("mGLClusterView", 1, false);
		menu(R.id.action_groupby);
		// Row 1 of the group-by popup groups by time, so the three days give three groups.
		option(1);
		assertTrue(top() instanceof PhotoGridGroupScene);
		assertEquals(3, shown().size());
		tap("mGlGroupView", 0, false);
		assertTrue(top() instanceof PhotoGridScene);
		// Group 0 is the newest day, which holds only b.
		assertEquals(Arrays.asList("b.jpg"), shown());
	}

	@Test
	public void selectsSendsRotatesAndDeletesPhotos() throws Exception {
		dcim();
		launch(new Intent(Intent.ACTION_MAIN));
		tap("mGLClusterView", 1, false);
		menu(R.id.action_sort_by_time);
		menu(R.id.action_select_picture);
		action(R.id.action_select_all, R.id.menu_selectall);
		assertEquals("Selected(3)", title());
		action(R.id.action_option, R.id.menu_options);
		// Row 0 sends. The started activity is a chooser whose EXTRA_INTENT is a multiple send
		// with one stream URI per selected photo.
		option(0);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(3, send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		// Taps in select mode toggle. In time order these unselect a and C and leave b selected.
		tap("mGlView", 1, false);
		tap("mGlView", 2, false);
		assertEquals("Selected(1)", title());
		// The list is kept to show that a rotation replaces it rather than changing it in place.
		List<?> before = (List<?>) GalleryStart.field(top(), "mGlView", "mList");
		MediaItem b = (MediaItem) before.get(0);
		action(R.id.action_option, R.id.menu_options);
		option(1);
		assertNotSame(before, GalleryStart.field(top(), "mGlView", "mList"));
		// Row 1 turns left from 0 to 270, and row 2 turns right back to 0.
		assertEquals(270, b.getRotation());
		action(R.id.action_option, R.id.menu_options);
		option(2);
		assertEquals(0, b.getRotation());

		action(R.id.action_delete, R.id.menu_delete);
		confirmDelete();
		assertEquals("Selected(0)", title());
		// Deleting b also drops it from the selection and from the list, and removes the file.
		assertEquals(Arrays.asList("a.jpg", "C.jpg"), shown());
		assertFalse(new File(volumes[0], "DCIM/b.jpg").exists());
	}

	@Test
	public void selectsAndDeletesGroups() throws Exception {
		dcim();
		launch(new Intent(Intent.ACTION_MAIN));
		tap("mGLClusterView", 1, false);
		menu(R.id.action_groupby);
		option(1);
		menu(R.id.action_select_picture);
		action(R.id.action_select_all, R.id.menu_selectall);
		assertEquals("Selected(3)", title());
		tap("mGlGroupView", 0, false);
		// Unselects the first and last groups and leaves the middle day, which holds a, to be
		// deleted.
		tap("mGlGroupView", 2, false);
		action(R.id.action_delete, R.id.menu_delete);
		confirmDelete();
		assertEquals("Selected(0)", title());
		assertEquals(2, shown().size());
		assertFalse(new File(volumes[0], "DCIM/a.jpg").exists());
	}

	@Test
	public void selectsTheTappedGroupOfTheAlbums() throws Exception {
		dcim();
		photo(0, "Pics/d.jpg", 40, 30, Color.RED);
		launch(new Intent(Intent.ACTION_MAIN));
		Bundle data = new Bundle(); // cluster type 0: the albums themselves are the groups
		data.putString(PhotoGridGroupScene.GRID_MEDIA_PATH_KEY, albums(-1));
		// The groups are the albums here, so one selected group stands for every photo of its
		// album.
		activity.getWorkContext().mSceneManager.startScene(PhotoGridGroupScene.class, data);
		GalleryStart.settle();
		menu(R.id.action_select_picture);
		// Group 0 is DCIM, so only its photos are deleted and Pics/d.jpg stays.
		tap("mGlGroupView", 0, false);
		action(R.id.action_delete, R.id.menu_delete);
		confirmDelete();
		assertFalse(new File(volumes[0], "DCIM/a.jpg").exists());
		assertTrue(new File(volumes[0], "Pics/d.jpg").exists());
	}

	@Test
	public void gridClosesWithResult2WhenItsLastPhotoIsDeleted() throws Exception {
		photo(0, "DCIM/b.jpg", 40, 30, Color.RED);
		photo(0, "Pics/a.jpg", 40, 30, Color.RED);
		launch(new Intent(Intent.ACTION_MAIN));
		tap("mGLClusterView", 1, false);
		Scene grid = top();
		// A long press on the album's only photo selects it.
		tap("mGlView", 0, true);
		action(R.id.action_delete, R.id.menu_delete);
		confirmDelete();
		// With its last photo gone, the grid closes with result code 2, and the cluster then lists
		// only Pics with its count.
		assertTrue(top() instanceof PhotoClusterScene);
		assertEquals(2, GalleryStart.field(grid, "mResultCode"));
		assertEquals(Arrays.asList("Pics (1)"), shown());
	}
}
