/*
 * Keeps an ordered list of selected entries, looked up by Path identity and guarded by this
 * object's monitor, and turns it into actions. Delete and rotate take a snapshot of the non-null
 * paths, which getSelectedPath then reports while the work runs. A UI-thread post creates or
 * reuses the progress dialog and starts a worker that resolves each path and acts on it, updating
 * progress after every path. Send resolves the paths, expands sets into their items, and opens a
 * chooser.
 */
package com.gartalin.photo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaObject;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.photo.dialog.WmtProgressDialog;

import java.util.ArrayList;

/**
 * The selection of a grid in select mode: entries of type 1 (a set) or 2 (a photo) at a grid
 * position, with their path. The "all" tile is an entry with a null path; it is never counted,
 * reported, deleted or sent. Delete and rotate run on a worker thread with a progress dialog,
 * which is made on the UI thread.
 */
public class SelectedManager {

	private static final String TAG = "SelectedManager";

	private static class Entry {
		final int mType;
		final int mPos;
		final Path mPath;

		Entry(int type, int pos, Path path) {
			mType = type;
			mPos = pos;
			mPath = path;
		}
	}

	private interface Action {
		void run(MediaObject object);
	}

	private final WorkContext mWorkContext;
	private final WmtProgressDialog.ProgressListener mListener;
	private final ArrayList<Entry> mList = new ArrayList<Entry>();
	// The paths of the running delete or rotate, which getSelectedPath reports.
	private ArrayList<Path> mWorkingPaths;
	private WmtProgressDialog mDialog;
	/**
	 * Checked by the posted UI runnable and between the worker's entries, and set by close from
	 * any thread.
	 */
	private volatile boolean mClosed = false;

	public SelectedManager(WorkContext workContext,
			WmtProgressDialog.ProgressListener listener) {
		mWorkContext = workContext;
		mListener = listener;
	}

	/**
	 * Adds the entry, or removes it when it is selected already.
	 */
	public void Add2SelectedList(int type, int pos, Path path) {
		Add2SelectedList(type, pos, path, false);
	}

	/**
	 * With force, adds the entry unless it is selected already; without, toggles it.
	 */
	public synchronized void Add2SelectedList(int type, int pos, Path path, boolean force) {
		// Looks up by path alone; type and position are ignored. So the same path is never listed
		// twice, and a second add with other values removes or keeps the first entry.
		int index = indexOf(path);
		if (index < 0) {
			mList.add(new Entry(type, pos, path));
		} else if (!force) {
			mList.remove(index);
		}
	}

	private int indexOf(Path path) {
		for (int i = 0; i < mList.size(); i++) {
			// Compares references, so a different Path instance with equal content does not match.
			if (mList.get(i).mPath == path) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * For null: whether the "all" entry is selected.
	 */
	public synchronized boolean isInSelectedList(Path path) {
		return indexOf(path) >= 0;
	}

	/**
	 * Matches any entry at that position, the "all" entry included.
	 */
	public synchronized boolean isInSelectedList(int pos) {
		for (Entry e : mList) {
			if (e.mPos == pos) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Number of selected sets and photos.
	 */
	public synchronized int getCounts() {
		return paths().size();
	}

	public synchronized void clear() {
		mList.clear();
		// Also drops the snapshot, so getSelectedPath falls back to the selection, which is now
		// empty.
		mWorkingPaths = null;
	}

	/** The selected paths in order, without the "all" entry. */
	private ArrayList<Path> paths() {
		ArrayList<Path> paths = new ArrayList<Path>();
		for (Entry e : mList) {
			if (e.mPath != null) {
				paths.add(e.mPath);
			}
		}
		return paths;
	}

	/**
	 * The path the progress index stands for: the index-th selected path of the running delete
	 * or rotate, or else of the selection.
	 */
	public synchronized Path getSelectedPath(int index) {
		// Example: entries A, "all", B give the paths A, B, so index 1 is B and index 2 is null.
		ArrayList<Path> paths = mWorkingPaths != null ? mWorkingPaths : paths();
		return index >= 0 && index < paths.size() ? paths.get(index) : null;
	}

	/**
	 * Deletes every selected photo and every photo of the selected sets, telling the listener
	 * after each entry and at the end.
	 */
	public void deleteSelectedPhoto() {
		runWithProgress(R.string.menu_delete, mListener, new Action() {
			@Override
			public void run(MediaObject object) {
				object.delete();
			}
		});
	}

	/**
	 * Turns the selected photos by degrees counter-clockwise (90 turns left, -90 right), telling
	 * listener after each one and at the end.
	 */
	public void rotateSelectedPhoto(final int degrees, WmtProgressDialog.ProgressListener listener) {
		// The title follows the sign, so 0 gets the turn-right title.
		runWithProgress(degrees > 0 ? R.string.turn_left : R.string.turn_right, listener, new Action() {
			@Override
			public void run(MediaObject object) {
				// Only single items turn. Sets are skipped but still counted in the progress.
				if (object instanceof MediaItem) {
					((MediaItem) object).rotate(-degrees);
				}
			}
		});
	}

	private void runWithProgress(final int titleId,
			final WmtProgressDialog.ProgressListener listener, final Action action) {
		final ArrayList<Path> paths;
		// Taking the snapshot under the lock means changes to the selection after this point do
		// not alter the run.
		synchronized (this) {
			paths = paths();
			mWorkingPaths = paths;
		}
		mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
			@Override
			public void run() {
				// When close came before this post ran, no dialog is shown and no work starts.
				if (mClosed) {
					return;
				}
				if (mDialog == null) {
					mDialog = new WmtProgressDialog(mWorkContext);
				}
				// Kept in a local so the worker reports to the dialog it was started with.
				final WmtProgressDialog dialog = mDialog;
				dialog.startAction(titleId, paths.size());
				new Thread(TAG) {
					@Override
					public void run() {
						// Stops between entries once closed. An entry that is already running
						// still finishes.
						for (int i = 0; i < paths.size() && !mClosed; i++) {
							MediaObject object = resolve(paths.get(i));
							if (object != null) {
								action.run(object);
							}
							// Progress advances for every path, even one that did not resolve.
							dialog.onProgressUpdate(i + 1, listener);
						}
						if (!mClosed) {
							dialog.onProgressComplete(listener);
						}
					}
				}.start();
			}
		}, 0);
	}

	private MediaObject resolve(Path path) {
		// Uses the path's cached object if there is one, and otherwise asks the data manager.
		MediaObject object = path.getObject();
		return object != null ? object : mWorkContext.mDataManager.getMediaObject(path);
	}

	/**
	 * Shares the selected photos (the photos of selected sets too) with ACTION_SEND, or
	 * ACTION_SEND_MULTIPLE for more than one.
	 */
	public void sendSelectedPhoto() {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		ArrayList<Path> paths;
		synchronized (this) {
			// Only the snapshot is taken under the lock. Resolving and reloading sets happen
			// outside it.
			paths = paths();
		}
		for (Path path : paths) {
			MediaObject object = resolve(path);
			if (object instanceof MediaItem) {
				uris.add(((MediaItem) object).getContentUri());
			} else if (object instanceof MediaSet) {
				MediaSet set = (MediaSet) object;
				// The set is reloaded before its items are listed.
				set.reload();
				for (MediaItem item : set.getMediaItem(0, set.getMediaItemCount())) {
					uris.add(item.getContentUri());
				}
			}
		}
		if (uris.isEmpty()) {
			return;
		}
		Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND
				: Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		if (uris.size() == 1) {
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		// Lets the receiving app read the content URIs.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			mWorkContext.mActivity.startActivity(Intent.createChooser(intent, null));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no app to send to");
		}
	}

	/**
	 * Dismisses the dialog and stops a running delete or rotate after its current entry.
	 */
	public void close() {
		// Set before the dismiss is posted, so the worker stops after its current entry even
		// before the dialog goes away.
		mClosed = true;
		mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null) {
					mDialog.dismissDialog();
				}
			}
		}, 0);
	}
}
