/*
 * Shows one media set as a grid scene drawn on the GL root view, with a normal browsing mode and a
 * multi-select mode that each build a different action bar menu. onCreate reads the path, device,
 * start source and media type from the bundle and creates a PhotoGridView; the later lifecycle
 * callbacks show, hide and remove that view. Menu and button actions change mGridSceneMode or
 * mSelectMode and then call invalidateOptionsMenu, so onCreateOptionsMenu rebuilds the menu for
 * the new state. Work on the grid is posted to the GL context's queue and menu rebuilds go through
 * postUIThreadRunnable, while group-by choices open PhotoGridGroupScene.
 */
package com.gartalin.photo;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.data.MediaSet;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.photo.dialog.OptionsMenu;
import com.gartalin.photo.dialog.WmtProgressDialog;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.scene.Scene;
import com.gartalin.scene.SceneManager;

public class PhotoGridScene extends Scene implements View.OnClickListener,
OptionsMenu.IOnOptionMenuClickListener,WmtProgressDialog.ProgressListener{
	public static int PHOTOGRID_REQUEST=11;
	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_TIME = 1;
	public static final int SORT_BY_COLOR = 2;
	public static final int SORT_BY_GROUP = 3;
	public static final int GRID_SCENE_NORMAL = 0;
	public static final int GRID_SCENE_SELECT = 1;
	/**
	 * Values for mSelectMode. The select-all button switches between SELECT_ALL and
	 * SELECT_ALLUNSEL, and the adapter's setSelectAll receives these values.
	 */
	public static final int NONE_SELECT = 0;
	public static final int SELECT_NORMAL = 1;
	public static final int SELECT_ALL = 2;
	public static final int SELECT_ALLUNSEL = 3;
	/**
	 * Select mode is entered only from the select-picture menu item. onCreate, onBackPressed and
	 * onDestroy set this field back to normal.
	 */
	public int mGridSceneMode = GRID_SCENE_NORMAL;
	private int mSelectMode = NONE_SELECT;
	private String mMediaItemName = null;
	private static final String TAG = "PhotoGridScene";
	public static final String GRID_MEDIA_PATH_KEY = "photo_grid_media_path_key";
	public static final String GRID_MEDIA_DEVICE_KEY = "photo_grid_media_device_key";
	public static final String GRID_MEDIA_CLUSTER_TYPE = "photo_grid_media_cluseter_type";
	public static final String GRID_MEDIA_ROOT_PATH_KEY = "photo_grid_media_root_path_key";
	public static final String GRID_ANIM_X = "photo_grid_animation_x";
	public static final String GRID_ANIM_Y = "photo_grid_animation_y";
	public static final String GRID_START_FROM="photo_grid_start_from";
	public static final String GRID_MEDIA_KEY="photo_media_key";
	/**
	 * mMediaType is compared with MEDIA_TYPE_ALL, and mStartFrom is compared with
	 * GRID_START_FROM_GROUPSCENE to turn off grouping.
	 */
	public static final int MEDIA_TYPE_BYGROUP=2;
	public static final int GRID_START_FROM_GROUPSCENE=3;
	public static final int MEDIA_TYPE_ALL=1;
	public static final int GRID_START_FROM_CLUSTERSCENE=4;
	
	
	
	private  PhotoGridView mGlView;
	private WorkContext mWorkContext;
	private int mClusterType;
	public int mCurrentDev;
	private GLView mRootView;
	private String mPath;
	private int mStartFrom;
	private int mMediaType;
	
	/**
	 * Progress for each item is ignored here; only the completion callback acts.
	 */
	@Override
	public void onProgressUpdate(int index) {
		
	}
	@Override
	public void onProgressComplete(int result) {
		// Rotations started in onOptionMenuClick pass this scene as the listener, so the grid
		// reloads its items once the rotation finishes.
		mGlView.rotateReloadMediaItem();
	}

	@Override
	protected void onCreate(GLContext glContext, Bundle data, Bundle storedState) {
		mRootView = glContext.glRootView();
		mGridSceneMode = GRID_SCENE_NORMAL;
		// Every later callback uses mGlView without a null check, and mGlView is only created
		// inside this branch, so a bundle is needed in practice.
		if (data != null) { 
			mWorkContext = ((PhotoMainActivity) mActivity).getWorkContext();
			
			mCurrentDev = data.getInt(GRID_MEDIA_DEVICE_KEY);
			mClusterType=data.getInt(GRID_MEDIA_CLUSTER_TYPE);
			mPath = data.getString(GRID_MEDIA_PATH_KEY);
			mStartFrom=data.getInt(GRID_START_FROM);
			// The media type is stored under the root-path key. onOptionMenuClick writes it back
			// under the same key when it starts the group scene.
			mMediaType=data.getInt(GRID_MEDIA_ROOT_PATH_KEY);
			MediaSet mediaSet=mWorkContext.mDataManager.getMediaSet(mPath);
			Log.d("PhotoGridScene","-------MediaSet="+mediaSet+", path is "+mPath);
			
			// For the all-media type the title comes from a string resource; for any other type
			// mediaSet must be non-null for getName.
			if(mMediaType==MEDIA_TYPE_ALL){
				mMediaItemName = mWorkContext.mGlContext.uiContext().getResources().getString(R.string.all_albums);
			}else{
				mMediaItemName=mediaSet.getName();
			}
			
			// getInt returns 0 for a missing key, so these coordinates are zero when the caller
			// sets no value.
			int x=data.getInt(GRID_ANIM_X);
			int y=data.getInt(GRID_ANIM_Y);
			
			mGlView = new PhotoGridView(mWorkContext, this, mediaSet, mMediaType,x,y);
			mRootView.addView(mGlView);
			// The view is added to the root before its sub-views are created, then kept hidden
			// until onResume shows it.
			mGlView.createSubViews();
			mGlView.setVisibility(false);
			mWorkContext.mPhotoActionBar.addProgressBar();
			if(mWorkContext.mMediaSyncManager!=null){
				mWorkContext.mMediaSyncManager.setCurrentProgress(mCurrentDev);
			}
		}
	}

	@Override
	protected boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		MenuInflater inflater = mActivity.getMenuInflater();
		Log.i(TAG,"PhotoGridScene onCreateOptionsMenu");
		if (mGridSceneMode == GRID_SCENE_NORMAL) {
			inflater.inflate(R.menu.grid_menu, menu);
			// Name or color is checked if it is the global sort mode; any other value,
			// SORT_BY_GROUP included, checks the time item.
			item = ((Photo3DSetting.mSortMode == SORT_BY_NAME) ? menu.findItem(R.id.action_sort_by_name)
							: ((Photo3DSetting.mSortMode == SORT_BY_COLOR) ? menu.findItem(R.id.action_sort_by_color)
									: menu.findItem(R.id.action_sort_by_time)));
			item.setChecked(true);
			// Group-by is hidden when this scene was opened from the group scene or shows all
			// media. onOptionMenuClick repeats the start-source check.
			if(mStartFrom==GRID_START_FROM_GROUPSCENE||mMediaType==MEDIA_TYPE_ALL){
				menu.findItem(R.id.action_groupby).setVisible(false);
			}
			mWorkContext.mPhotoActionBar.setShowCustomView(true);
			ActionBar actionBar = mActivity.getActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(mMediaItemName);
			actionBar.show();
		} else if (mGridSceneMode == GRID_SCENE_SELECT) {
			inflater.inflate(R.menu.main_menu_select, menu);
			// Select-mode items use custom action views, so their taps reach onClick through these
			// listeners rather than onOptionsItemSelected.
			FrameLayout selLayout = (FrameLayout) menu.findItem(R.id.action_select_all).getActionView();
			ImageButton selectAllButton = (ImageButton) selLayout.findViewById(R.id.menu_selectall);
			selectAllButton.setOnClickListener(this);
			TextView textview = (TextView) selLayout.findViewById(R.id.menu_sel_label);
			Context context = mWorkContext.mGlContext.uiContext();
			// The label reads unselect-all only while mSelectMode is SELECT_ALL. The toggle in
			// onClick posts a menu rebuild that refreshes the label.
			if (mSelectMode == SELECT_ALL) {
				textview.setText(context.getResources().getString(R.string.menu_unselect_all));
			} else {
				textview.setText(context.getResources().getString(R.string.menu_select_all));
			}
			FrameLayout optLayout = (FrameLayout) menu.findItem(R.id.action_option).getActionView();
			ImageButton optBtn = (ImageButton) optLayout.findViewById(R.id.menu_options);
			optBtn.setOnClickListener(this);

			FrameLayout delLayout = (FrameLayout) menu.findItem(R.id.action_delete).getActionView();
			ImageButton delBtn = (ImageButton) delLayout.findViewById(R.id.menu_delete);
			delBtn.setOnClickListener(this);

			ActionBar actionBar = mActivity.getActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			updateSelectedActionBarTitle(mGlView.getSelectedManager().getCounts());
			actionBar.setDisplayHomeAsUpEnabled(true);

			mWorkContext.mPhotoActionBar.setShowCustomView(false);
			actionBar.show();

		} else {
			// An unknown mode only logs, and the method still returns true.
			Log.d(TAG, "Error: onCreateOptionsMenu() mGridSceneMode=" + mGridSceneMode);

		}
		return true;
	}
	/**
	 * Each handled item still returns false.
	 */
	protected boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_select_picture: {
			// Select mode needs both a menu rebuild, for the select-mode actions, and a redraw of
			// the grid.
			mGridSceneMode = GRID_SCENE_SELECT;
			mActivity.invalidateOptionsMenu();
			mGlView.invalidate();
			break;
		}
		case R.id.action_slideshow: {
			mGlView.startSlideShow(mCurrentDev);
			break;
		}
		case R.id.action_groupby://groupby
		{
			Context context = mWorkContext.mGlContext.uiContext();
			// The popup is seeded with the current cluster type, and the user's choice comes back
			// through onOptionMenuClick with TYPE_GROUP_BY.
			OptionsMenu optionMenu=new OptionsMenu(context, OptionsMenu.TYPE_GROUP_BY);
			optionMenu.setClusterType(mClusterType);
			optionMenu.showPopupMenu(this);
			break;
		}
		case R.id.action_sort_by_time: {
			item.setChecked(true);
			mGlView.setSortMode(SORT_BY_TIME);
			break;
		}
		case R.id.action_sort_by_color: {
			item.setChecked(true);
			mGlView.setSortMode(SORT_BY_COLOR);
			break;
		}
		case R.id.action_sort_by_name: {
			item.setChecked(true);
			mGlView.setSortMode(SORT_BY_NAME);
			break;
		}
		default:
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		Context context = mWorkContext.mGlContext.uiContext();
		final int id = v.getId();
		// With nothing selected, options and delete show a toast and stop, but select-all still
		// goes ahead.
		if (mGlView.getSelectedManager().getCounts() <= 0) {
			if (id == R.id.menu_options || id == R.id.menu_delete) {
				String msg = context.getResources().getString(R.string.toast_unselect);
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		switch (id) {
		case R.id.menu_selectall:
			synchronized (this) {
				// Any value except SELECT_ALL, including NONE_SELECT and SELECT_ALLUNSEL, becomes
				// SELECT_ALL; SELECT_ALL becomes SELECT_ALLUNSEL.
				if (mSelectMode != SELECT_ALL) {
					mSelectMode = SELECT_ALL;
				} else {
					mSelectMode = SELECT_ALLUNSEL;
				}
				// The runnable reads mSelectMode when it runs on the GL queue, not at the moment
				// it is posted.
				mWorkContext.mGlContext.postRunnable(new Runnable() {
					@Override
					public void run() {
						mGlView.mPhotoAdapter.setSelectAll(mSelectMode);
						mRootView.invalidate();
					}
				}, 0);
				mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
					@Override
					public void run() {
						mActivity.invalidateOptionsMenu();
					}
				}, 0);
			}
			break;
		case R.id.menu_options:{
			OptionsMenu optionMenu=new OptionsMenu(context, OptionsMenu.TYPE_SHARE_BY);
			optionMenu.showPopupMenu(this);
			break;
		}
		case R.id.menu_delete: {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.menu_delete);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.dialog_del_msg);
			// Deletion runs only after OK is pressed, and it is posted to the GL queue rather than
			// done in the dialog callback.
			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mWorkContext.mGlContext.postRunnable(new Runnable() {
						@Override
						public void run() {
							mGlView.deleteSelectedPhoto();
						}
					}, 0);
				}
			});
			builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
			break;
		}
		}
	}
	@Override
	public void onOptionMenuClick(int position, int typeflag) {
		// Share popup positions: 0 sends, 1 rotates by +90, 2 rotates by -90, and any other
		// position does nothing.
		if (OptionsMenu.TYPE_SHARE_BY == typeflag) {
			SelectedManager selManager =mGlView.getSelectedManager();
			switch (position) {
			case 0:
				selManager.sendSelectedPhoto();
				break;
			case 1:
				selManager.rotateSelectedPhoto(90,this);
				break;
			case 2:
				selManager.rotateSelectedPhoto(-90,this);
				break;
			default:
			}
		}else if(OptionsMenu.TYPE_GROUP_BY==typeflag&&mStartFrom!=GRID_START_FROM_GROUPSCENE){
			// Maps popup position to cluster type: 0→2, 1→1, 2→3, 3→4. Any other position returns
			// without starting a scene.
			int itemType=0;
			switch(position){
			case 0:
				itemType=2;
				break;
			case 1:
				itemType=1;
				break;
			case 2:
				itemType=3;
				break;
			case 3:
				itemType=4;
				break;
			default:
				return;
			}
			final Bundle data = new Bundle();
			data.putString(GRID_MEDIA_PATH_KEY, mPath);
			data.putInt(GRID_MEDIA_ROOT_PATH_KEY, mMediaType);
			data.putInt(GRID_MEDIA_DEVICE_KEY, mCurrentDev);
			data.putInt("photo_grid_media_cluster_type", itemType);
			// The group scene starts after a 50 ms delay on the GL queue, with request code 2.
			mWorkContext.mGlContext.postRunnable(new Runnable() {
				@Override
				public void run() {
					mWorkContext.mSceneManager.startSceneForResult(PhotoGridGroupScene.class, 2, data);
				}
			}, 50);
		} 
	}

	public void updateSelectedActionBarTitle(int selCounts) {
		// Does nothing outside select mode. The count is added to the resource text in
		// parentheses; for example, 3 adds "(3)".
		if (mGridSceneMode == GRID_SCENE_SELECT) {
			ActionBar actionBar = mActivity.getActionBar();
			Context context = mWorkContext.mGlContext.uiContext();
			String sel_title = context.getResources().getString(R.string.select_title);
			String title = String.format(sel_title + "(%d)", selCounts);
			actionBar.setTitle(title);
		}
	}
	@Override
	protected void onBackPressed(SceneManager  sceneManager) {
		// In select mode, back leaves select mode and clears the selection instead of closing the
		// scene.
		if (mGridSceneMode == GRID_SCENE_SELECT) {
			mGridSceneMode = GRID_SCENE_NORMAL;
			mSelectMode = SELECT_ALLUNSEL;
			mActivity.invalidateOptionsMenu();
			mWorkContext.mGlContext.postRunnable(new Runnable() {
				@Override
				public void run() {
					mGlView.mPhotoAdapter.setSelectAll(SELECT_ALLUNSEL);
				}
			}, 0);
		} else {
			 super.onBackPressed(sceneManager);
		}
	}
	/**
	 * The view is shown before it is resumed. The sync progress for this device is restored on the
	 * UI thread when a sync manager exists.
	 */
	protected void onResume() {
		mGlView.setVisibility(true);
		mGlView.onResume();
		mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
			@Override
			public void run() {
				if (mWorkContext.mMediaSyncManager != null) {
					mWorkContext.mPhotoActionBar.setShowCustomView(true);
					mWorkContext.mMediaSyncManager.setCurrentProgress(mCurrentDev);
				}
			}
		}, 0);
	}

	/**
	 * Pausing only hides the view; teardown happens in onDestroy.
	 */
	protected void onPause(boolean goingToBeDestroyed) {
		mGlView.setVisibility(false);
	}

	protected void onDestroy() {
		mGridSceneMode = GRID_SCENE_NORMAL;
		// The view is closed before it is removed from the root view.
		mGlView.onClose();
		mRootView.removeView(mGlView);
	}

	protected void onSceneResult(int requestCode,int resultCode, Intent data) {
		
		// Extras from the returning scene set the return animation; without an extras bundle that
		// step is skipped.
		if(data!=null){
			Bundle extras=data.getExtras();
			boolean isFitWindows=false;
			int index=0;
			if(extras!=null){
				isFitWindows=extras.getBoolean("slide_media_fit_windows");
				index=extras.getInt("photo_page_media_image_index");
				mGlView.setReturnAnimation(isFitWindows,index);
			}
		}
		// A result code of 2 makes this grid finish as well, through a task posted to the GL
		// queue.
		if(resultCode==2){
			mWorkContext.mGlContext.postRunnable(new Runnable() {
				@Override
				public void run() {
					mGlView.finishScene();
				}
			}, 0);
		}
	}
	protected void onMountDevice(int dev,int mountStatus){
		// Mount events for other devices are ignored.
		if(mCurrentDev==dev){
			// 3 means the device was unmounted
			if(mountStatus==3){
				Log.v(TAG,"onDeviceUnmount() ------");
				mWorkContext.mSceneManager.finishScene(this);
			}
		}
	}

}
