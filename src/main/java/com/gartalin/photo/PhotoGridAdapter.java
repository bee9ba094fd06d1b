/*
 * Drives an OpenGL photo grid: it reports the cell count and size, and draws each cell with a
 * cached thumbnail, a focus frame, a selection badge or a plain frame placeholder. It also runs a
 * zoom between the grid and the full photo page. onItemClick starts the enter zoom, drawItem steps
 * it each frame and, once it ends on the clicked cell, posts the launch of PhotoPageScene with the
 * cell's final rectangle. setReturnAnimation plays the reverse zoom when coming back. Callers set
 * the cell size with setItemWH, install a SelectedManager before any select-mode drawing, click or
 * select-all, and feed data through setMediaItem.
 */
package com.gartalin.photo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;

import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.opengl.BitmapTexture;
import com.gartalin.opengl.FloatAnim;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.opengl.grid.GridDrawArgs;
import com.gartalin.opengl.grid.HitTestArgs;
import com.gartalin.opengl.grid.IGLGridAdapter;
import com.gartalin.photo.texture.FrameTexture;
import com.gartalin.photo.texture.MediaItemTexture;
import com.gartalin.photo.texture.ThumbTexture;
import com.gartalin.scene.Scene;
import com.gartalin.util.LruCache;

import java.util.ArrayList;

/**
 * One object serves as the grid's adapter and as its focus, click and long-click listener; the
 * focus callback is empty.
 */
public class PhotoGridAdapter implements IGLGridAdapter,
		GLGridView.IOnItemFocusChangeListener, GLGridView.IOnItemClickListener,
		GLGridView.IOnItemLongClickListener {
	private static final String TAG = "PhotoGridAdapter";
	/**
	 * May be null for a count-only load, in which case cells are drawn as frame placeholders and
	 * clicks are ignored.
	 */
	private ArrayList<MediaItem> mList;
	private GLGridView mGLGridView;
	private MediaSet mMediaSet;
	private WorkContext mWorkContext;
	private VertexDrawer mDrawer;
	private VertexDrawer mDrawerFocus;
	private VertexDrawer mDrawerSel;
	private VertexDrawer mDrawerDef;
	private Texture mFocusTexture;

	private Texture mDefaultTexture;
	private Texture mSelNormalTexture;
	private Texture mSelectedTexture;
	private Texture mNormalCoverTexture;
	/**
	 * Dereferenced without a null check in every select-mode path, so setSelectedManager must run
	 * first.
	 */
	private SelectedManager mSelectedManager;
	// 2:select all 3:select none
	private int mSelectMode = 0;
	/**
	 * Value reported by getCount: the list size when a list is present, otherwise the total passed
	 * to setMediaItem.
	 */
	private int mTotalCount = 0;
	private int mItemWidth = 0;
	private int mItemHeight = 0;
	/**
	 * The same cache object as mWorkContext.mThumbTextureCache, keyed by the media path string, so
	 * grid thumbnails and return textures share entries.
	 */
	private LruCache<String, Texture> mFileCache;
	private PhotoGridScene mScene;
	/**
	 * -1 means no page launch is pending; onItemClick sets it and drawItem resets it when it posts
	 * the launch, so the launch happens once per click.
	 */
	private int mClickItemIndex = -1;

	/**
	 * The scene is cast to PhotoGridScene, so any other Scene type throws ClassCastException here.
	 */
	public PhotoGridAdapter(WorkContext context, Scene scene, MediaSet mediaSet, int mediaType,
			GLGridView gLGridView) {
		mGLGridView = gLGridView;
		mMediaSet = mediaSet;
		mWorkContext = context;
		mScene = (PhotoGridScene) scene;		
		mFileCache = mWorkContext.mThumbTextureCache;
	}

	/**
	 * Textures are sized from the current cell size, so before setItemWH they would be built at
	 * 0x0.
	 */
	public void initTexture() {
		mDefaultTexture = new BitmapTexture(R.drawable.photo_s, mItemWidth,
				mItemHeight);
		mSelNormalTexture = new BitmapTexture(R.drawable.sel_normal,
				mItemWidth, mItemHeight);
		mSelectedTexture = new BitmapTexture(R.drawable.sel_selected, mItemWidth,
				mItemHeight);
	}

	/**
	 * With a list the total argument is ignored; for example setMediaItem(null, 40) yields 40
	 * placeholder cells.
	 */
	public void setMediaItem(ArrayList<MediaItem> list, int total) {
		mList = list;
		if (mList == null) {
			mTotalCount = total;
		} else {
			mTotalCount = mList.size();
		}
		refreshData();
	}

	// return animation
	private static final int RETURN_ANIMATION_TIME = 500;
	/**
	 * Cleared in drawItem only after all five return animations have finished on the mReturnIndex
	 * cell.
	 */
	private boolean mReturnAnimation = false;
	private int mReturnIndex = -1;
	private final FloatAnim mReturnWidthAnim = new FloatAnim();// from large to
																// small
	private final FloatAnim mReturnHeightAnim = new FloatAnim();
	private final FloatAnim mReturnCenterXAnim = new FloatAnim();// move from
																	// center to
	private final FloatAnim mReturnCenterYAnim = new FloatAnim();// the source
																	// postion
	private final FloatAnim mReturnAlphaAnim = new FloatAnim();
	private Texture mReturnTexture;

	// Enter animation
	private boolean mEnterAnimation = false;
	/**
	 * Cell that zooms toward the surface centre; drawItem keeps it opaque while other cells fade.
	 */
	private int mEnterIndex = -1;
	private final FloatAnim mEnterWidthAnim = new FloatAnim();// from small to
																// large
	private final FloatAnim mEnterHeightAnim = new FloatAnim();
	private final FloatAnim mEnterCenterXAnim = new FloatAnim();// move from the
																// source
																// position
	private final FloatAnim mEnterCenterYAnim = new FloatAnim();// to center
	private final FloatAnim mEnterAlphaAnim = new FloatAnim();

	/**
	 * The X and Y values are the reference point on the surface against which every other cell's
	 * centre is compared; the width and height track the zooming cell's current size.
	 */
	private float mClickItemX,mClickItemY,mClickItemWidth,mClickItemHeight;
	
	/**
	 * When no texture can be found (null or empty list) no flag changes and nothing animates;
	 * otherwise the return zoom replaces any running enter zoom.
	 */
	public void setReturnAnimation(boolean isFilterPhoto, int currentIndex,
			float lastItemX, float lastItemY) {
		mClickItemX = lastItemX;
		mClickItemY = lastItemY;
		mReturnIndex = currentIndex;
		mReturnTexture = getReturnTexture(mReturnIndex);
		if (mReturnTexture != null) {
			mReturnAnimation = true;
			mEnterAnimation = false;
			initReturnAnimation(isFilterPhoto);
		}
	}

	private void refreshData() {
		// Invalidating the GL root view makes the grid redraw with the new count.
		mWorkContext.mGlContext.glRootView().invalidate();
	}

	/**
	 * Prefers an already uploaded texture from mTextureCache. Otherwise it uses or creates a
	 * thumb-cache entry and primes its upload. A missing or empty list yields null, so no return
	 * animation runs.
	 */
	private Texture getReturnTexture(int index) {
		Texture returnTexture = null;
		if (mList == null || mList.size() <= 0) {
			return null;
		}
		// The index is assumed to lie within the list.
		MediaItem mediaItem = mList.get(index);
		String path = mediaItem.getPath().toString();
		returnTexture = mWorkContext.mTextureCache.get(path);
		if (returnTexture != null && returnTexture.isUploaded()) {
			return returnTexture;
		}
		returnTexture = mWorkContext.mThumbTextureCache.get(path);
		if (returnTexture == null) {
			returnTexture = new MediaItemTexture(mediaItem);
			mWorkContext.mThumbTextureCache.put(path, returnTexture);
		}
		if (!returnTexture.isUploaded()) {
			mWorkContext.mGlContext
					.glCanvas()
					.getTextureManager()
					.prime(returnTexture, true);
		}
		return returnTexture;
	}

	/**
	 * The offset animates from 0 to the vector between the click point and the surface centre, and
	 * alpha goes from 1 to 0 so the other cells fade out. The size grows from one cell to the
	 * largest rectangle of the cell's aspect ratio that fits the surface. Example: on a 1280x720
	 * surface with 200x150 cells the surface ratio is 1.78 and the cell ratio is 1.33, so the
	 * width goes to 720*200/150 = 960 and the height to 720.
	 */
	private void initEnterAnimation(boolean isFilterPhoto) {
		float wph = mWorkContext.mGlContext.glCanvas().getSurfaceWidth();
		float hph = mWorkContext.mGlContext.glCanvas().getSurfaceHeight();
		float w = getItemWidth();
		float h = getItemHeight();
		mClickItemWidth = w;
		mClickItemHeight = h;
		mEnterCenterXAnim.animateValue(0, wph / 2 - mClickItemX,
				RETURN_ANIMATION_TIME);
		mEnterCenterYAnim.animateValue(0, hph / 2 - mClickItemY,
				RETURN_ANIMATION_TIME);
		mEnterAlphaAnim.animateValue(1, 0, RETURN_ANIMATION_TIME);
		if (isFilterPhoto) {
			mEnterWidthAnim.animateValue(mClickItemWidth, wph,
					RETURN_ANIMATION_TIME);
			mEnterHeightAnim.animateValue(mClickItemHeight, hph,
					RETURN_ANIMATION_TIME);
		} else {
			// A wider surface than the item limits the size by height; otherwise the width fills
			// the surface and the height follows from the aspect ratio.
			if (wph / hph > w / h) {
				mEnterWidthAnim.animateValue(mClickItemWidth, hph * w / h,
						RETURN_ANIMATION_TIME);
				mEnterHeightAnim.animateValue(mClickItemHeight, hph,
						RETURN_ANIMATION_TIME);
			} else {
				mEnterWidthAnim.animateValue(mClickItemWidth, wph,
						RETURN_ANIMATION_TIME);
				mEnterHeightAnim.animateValue(mClickItemHeight, wph * h / w,
						RETURN_ANIMATION_TIME);
			}
		}
	}

	/**
	 * Only the size is copied here; drawItem reads the centre offsets itself.
	 */
	private void updateEnterAnimation() {
		mClickItemHeight = mEnterHeightAnim.getCurValue();
		mClickItemWidth = mEnterWidthAnim.getCurValue();
	}

	/**
	 * Mirrors the enter zoom, but it takes the aspect ratio from the returning texture and
	 * animates from the fitted full-screen size back to one cell while alpha rises from 0 to 1.
	 * Example: on a 720x1280 surface a 400x300 texture has ratio 1.33 against 0.56, so it starts
	 * at 720 wide and 720*300/400 = 540 high.
	 */
	private void initReturnAnimation(boolean isFilterPhoto) {
		float wp = mWorkContext.mGlContext.glCanvas().getSurfaceWidth();
		float hp = mWorkContext.mGlContext.glCanvas().getSurfaceHeight();
		float w = mReturnTexture.getWidth();
		float h = mReturnTexture.getHeight();
		mClickItemHeight = getItemHeight();
		mClickItemWidth = getItemWidth();
		mReturnCenterXAnim.animateValue(wp / 2 - mClickItemX, 0,
				RETURN_ANIMATION_TIME);
		mReturnCenterYAnim.animateValue(hp / 2 - mClickItemY, 0,
				RETURN_ANIMATION_TIME);
		mReturnAlphaAnim.animateValue(0, 1, RETURN_ANIMATION_TIME);
		if (isFilterPhoto) {
			mReturnWidthAnim.animateValue(wp, mClickItemWidth,
					RETURN_ANIMATION_TIME);
			mReturnHeightAnim.animateValue(hp, mClickItemHeight,
					RETURN_ANIMATION_TIME);
		} else {
			if (wp / hp > w / h) {
				mReturnWidthAnim.animateValue(hp * w / h, mClickItemWidth,
						RETURN_ANIMATION_TIME);
				mReturnHeightAnim.animateValue(hp, mClickItemHeight,
						RETURN_ANIMATION_TIME);
			} else {
				mReturnWidthAnim.animateValue(wp, mClickItemWidth,
						RETURN_ANIMATION_TIME);
				mReturnHeightAnim.animateValue(wp * h / w, mClickItemHeight,
						RETURN_ANIMATION_TIME);
			}
		}
	}

	private void updateReturnAnimation() {
		mClickItemHeight = mReturnHeightAnim.getCurValue();
		mClickItemWidth = mReturnWidthAnim.getCurValue();
	}

	/**
	 * Called for each cell on each frame and returns true while either zoom flag is set.
	 */
	@Override
	public boolean drawItem(GridDrawArgs args) {
		Texture tex = null;
		final GLCanvas canvas = args.canvas;
		final TextureManager tm = args.tm;
		final int index = args.itemIndex;
		boolean bindOk = false;
		float offsetX = 0;
		float offsetY = 0;
		if (mList != null && mList.size() > 0) {
			MediaItem mediaItem = mList.get(index);
			if (mediaItem == null) {
				return false;
			}
			String mediaPath = mediaItem.getPath().toString();
			// On a miss it builds a thumbnail at the current cell size, primes its upload and
			// caches it, so later frames reuse it.
			tex = mFileCache.get(mediaPath);
			if (tex == null) {
				tex = new ThumbTexture(mediaItem, (int) args.itemWidth,
						(int) args.itemHeight);
				tm.prime(tex, true);
				mFileCache.put(mediaPath, tex);
			}
		} else {
			// In a count-only load tex stays null, so binding is skipped and the frame placeholder
			// is drawn.
			if (mTotalCount <= 0) {
				return false;
			}
		}

		if (mWorkContext.mLoadingSpinner != null) {
			mWorkContext.mLoadingSpinner.stopAnimation();
		}

		if (mEnterAnimation) {
			updateEnterAnimation();
			offsetX = mEnterCenterXAnim.getCurValue();
			offsetY = mEnterCenterYAnim.getCurValue();
		}

		// If both flags are set, the return offsets replace the enter offsets.
		if (mReturnAnimation) {
			updateReturnAnimation();
			offsetX = mReturnCenterXAnim.getCurValue();
			offsetY = mReturnCenterYAnim.getCurValue();
		}

		// Every cell gets the shared centre offset, and cells other than the zooming one are also
		// pushed away by half of the size growth. A cell left of or above the reference point
		// moves left or up, a cell beyond it moves right or down, and a cell level after int
		// truncation does not move. Example: growth from 200 to 960 wide pushes a left-hand cell a
		// further 380 left.
		if ((mEnterAnimation || mReturnAnimation)
				&& (mEnterAnimation ? mEnterIndex : mReturnIndex) != index) {
			if ((int) args.itemCenterX < (int) mClickItemX) {
				offsetX -= (mClickItemWidth - args.itemWidth) / 2;
			} else if ((int) args.itemCenterX > (int) mClickItemX) {
				offsetX += (mClickItemWidth - args.itemWidth) / 2;
			}
			if ((int) args.itemCenterY < (int) mClickItemY) {
				offsetY -= (mClickItemHeight - args.itemHeight) / 2;
			} else if ((int) args.itemCenterY > (int) mClickItemY) {
				offsetY += (mClickItemHeight - args.itemHeight) / 2;
			}
		} else if (mEnterAnimation && mEnterIndex == index) {
			args.itemHeight = mClickItemHeight;
			args.itemWidth = mClickItemWidth;
		}

		// Converts from centre coordinates to the top-left corner that the drawers expect.
		float x = args.itemCenterX - args.itemWidth / 2 + offsetX;
		float y = args.itemCenterY - args.itemHeight / 2 + offsetY;
		float w = args.itemWidth;
		float h = args.itemHeight;

		// The launch waits until every enter animation has stopped on the clicked cell. The bundle
		// carries the media set path, index, device and final rectangle, and startSceneForResult
		// is posted through the GL context rather than called during drawing.
		if (mClickItemIndex != -1 && index == mClickItemIndex
				&& !mEnterAlphaAnim.isAnimating()
				&& !mEnterCenterXAnim.isAnimating()
				&& !mEnterCenterYAnim.isAnimating()
				&& !mEnterHeightAnim.isAnimating()
				&& !mEnterWidthAnim.isAnimating()) {
			mClickItemIndex = -1;
			final Bundle data = new Bundle();
			data.putString("photo_page_media_catch_key", mMediaSet
					.getPath().toString());
			data.putInt("photo_page_media_image_index", index);
			data.putInt("photo_page_media_device_key", mScene.mCurrentDev);
			data.putFloat("photo_click_item_x", x);
			data.putFloat("photo_click_item_y", y);
			data.putFloat("photo_click_item_width", w);
			data.putFloat("photo_click_item_height", h);
			mWorkContext.mGlContext.postRunnable(new Runnable() {
				@Override
				public void run() {
					mWorkContext.mSceneManager.startSceneForResult(PhotoPageScene.class,
							1, data);
				}
			}, 0);

		}

		// Binding can fail while the texture is not yet uploaded; the frame placeholder then
		// stands in.
		if (tex != null) {
			bindOk = tm.bind(tex);
		}
		if (bindOk) {
			// During the enter zoom the clicked cell stays opaque and the others fade with alpha;
			// during the return zoom all cells fade in together.
			if (mEnterAnimation) {
				float alpha = mEnterAlphaAnim.getCurValue();
				if (mEnterIndex == index) {
					canvas.setColor(1, 1, 1, 1);
				} else {
					canvas.setColor(alpha, alpha, alpha, alpha);
				}
			}
			if (mReturnAnimation) {
				float alpha = mReturnAlphaAnim.getCurValue();
				canvas.setColor(alpha, alpha, alpha, alpha);
			}

			// Drawers are created lazily and shared by all cells, so size, z and texture are set
			// before every draw.
			if (mDrawer == null) {
				mDrawer = new VertexDrawer(-0.3f, null);
			}
			mDrawer.setDrawSize(w, h);
			mDrawer.setZ(args.z);
			mDrawer.setTexture(tex);
			mDrawer.draw(canvas, (int) x, (int) y, 0);
			if (args.isFocused) {
				// The focus frame is drawn 0.001 in front of the thumbnail so it sits on top of
				// it.
				if (mFocusTexture == null) {
					mFocusTexture = new BitmapTexture(R.drawable.photo_f,
							mItemWidth, mItemHeight);
				}
				if (tm.bindForce(mFocusTexture)) {
					if (mDrawerFocus == null) {
						mDrawerFocus = new VertexDrawer(-0.3f, null);
					}
					mDrawerFocus.setZ(args.z + 0.001f);
					mDrawerFocus.setDrawSize(w, h);
					mDrawerFocus.setTexture(mFocusTexture);
					mDrawerFocus.draw(canvas, (int) x, (int) y, 0);
				}
			}
			// Reached only after a successful bind, so mList is non-null here. The 24x24 badge
			// sits 1 pixel inside the bottom-right corner; for example a cell at x=100 with w=200
			// puts it at x=275.
			if (mScene.mGridSceneMode == PhotoGridScene.GRID_SCENE_SELECT) {
				Path path = mList.get(index).getPath();
				Texture sel;
				if (mSelectedManager.isInSelectedList(path)) {
					sel = mSelectedTexture;
				} else {
					sel = mSelNormalTexture;
				}
				if (tm.bindForce(sel)) {
					// draw select texture
					x = x + (w - 25);
					y = y + (h - 25);
					w = 24;
					h = 24;
					if (mDrawerSel == null) {
						mDrawerSel = new VertexDrawer(-0.3f, null);
						mDrawerSel.setDrawSize(w, h);
					}
					mDrawerSel.setZ(args.z + 0.001f);
					mDrawerSel.setTexture(sel);
					mDrawerSel.draw(canvas, (int) x, (int) y, 0);
				}
			}
			// The returning photo is drawn over its cell with the inverse alpha, so it fades out
			// as the grid fades in, and the colour is reset afterwards.
			if (mReturnAnimation && mReturnIndex == index) {
				float curWidth = mReturnWidthAnim.getCurValue();
				float curHeight = mReturnHeightAnim.getCurValue();
				float curX = mReturnCenterXAnim.getCurValue() + args.itemCenterX
						- curWidth / 2;
				float curY = mReturnCenterYAnim.getCurValue() + args.itemCenterY
						- curHeight / 2;
				float alpha = mReturnAlphaAnim.getCurValue();
				canvas.setColor(1 - alpha, 1 - alpha, 1 - alpha, 1 - alpha);
				canvas.draw2D(mReturnTexture, curX, curY, curWidth, curHeight);
				if (!mReturnWidthAnim.isAnimating()
						&& !mReturnHeightAnim.isAnimating()
						&& !mReturnCenterXAnim.isAnimating()
						&& !mReturnCenterYAnim.isAnimating()
						&& !mReturnAlphaAnim.isAnimating()) {
					mReturnAnimation = false;
				}
				canvas.setColor(1, 1, 1, 1);
			}
		} else {
			if (mNormalCoverTexture == null) {
				// Created once, at the size of the first cell that needs it, and then reused for
				// every placeholder.
				mNormalCoverTexture = new FrameTexture(w, h, 1);
			}
			if (tm.bindForce(mNormalCoverTexture)) {
				if (mDrawerDef == null) {
					mDrawerDef = new VertexDrawer(-0.3f, null);
				}
				mDrawerDef.setZ(args.z);
				mDrawerDef.setDrawSize(w, h);
				mDrawerDef.setTexture(mNormalCoverTexture);
				mDrawerDef.draw(canvas, (int) x, (int) y, 0);
			}
		}
		// Restores the colour and the cell size in args so the next cell and the grid see normal
		// values.
		if (mEnterAnimation || mReturnAnimation) {
			canvas.setColor(1, 1, 1, 1);
			args.itemHeight = getItemHeight();
			args.itemWidth = getItemWidth();
		}
		return mReturnAnimation || mEnterAnimation ? true : false;
	}

	/**
	 * Reordering by drag is always refused.
	 */
	@Override
	public boolean dragItem(int oldIndex, int newIndex) {
		return false;
	}

	@Override
	public int getCount() {
		return mTotalCount;
	}

	@Override
	public int getItemHeight() {
		return mItemHeight;
	}

	@Override
	public int getItemWidth() {
		return mItemWidth;
	}

	@Override
	public int hitTest(HitTestArgs args) {
		return 0;
	}

	@Override
	public void onItemFocusChange(int oldIndex, int newIndex) {
	}

	/**
	 * An action extra of GET_SINGLE_IMAGE returns the image in any mode. Otherwise normal mode
	 * acts according to how the activity was started, and select mode records the tap.
	 */
	@Override
	public void onItemClick(int index,float x,float y) {
		Log.i("PhotoGridAdapter", "index=" + index);
		// The placeholders of a count-only load have no item yet.
		if (mList == null) {
			return;
		}
		if (mScene.getData() != null && mScene.getData().getString("action", "def").equals("com.gartalin.photo.intent.action.GET_SINGLE_IMAGE")) {
			Intent it = new Intent();
			it.putExtra("single-image-url", mList.get(index).getContentUri().toString());
			it.putExtra("single-image-data", mList.get(index).getFilePath());
			mWorkContext.mActivity.setResult(Activity.RESULT_OK,it);
			mWorkContext.mActivity.finish();
		} else  if (mScene.mGridSceneMode == PhotoGridScene.GRID_SCENE_NORMAL) {
			if (mWorkContext.mPhotoStart == WorkContext.START_NORMAL) {
				// Clicks during an enter zoom are ignored so the zooming index cannot change
				// midway.
				if (mEnterAnimation) {
					return;
				}
				mWorkContext.mGlContext.requestRenderDelay(0);
				mClickItemIndex = index;
				mEnterIndex = index;
				mEnterAnimation = true;
				// Adds the grid's surface origin to make the click point surface-relative,
				// matching the cell centres used in drawItem.
				Rect r = new Rect(); 
				mGLGridView.getSurfaceRect(r);
				mClickItemX = r.left + x;
				mClickItemY = r.top + y;
				initEnterAnimation(false);
				// The action bar is touched only on the UI thread, 10 ms after the zoom starts.
				mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {					
					@Override
					public void run() {
						final ActionBar bar = mWorkContext.mActivity.getActionBar();
						bar.hide();
					}
				}, 10);
				return;
			} else if (mWorkContext.mPhotoStart == WorkContext.START_WALLPAPER) {
				startCrop(index);
				return;
			} else if (mWorkContext.mPhotoStart == WorkContext.START_PICK) {
				// Without a "crop" extra the content URI is returned directly. Otherwise the pick
				// is forwarded to a 1:1 96x96 crop with the caller's extras and
				// FLAG_ACTIVITY_FORWARD_RESULT, asking for return-data when no EXTRA_OUTPUT was
				// given. Either way the activity finishes.
				String crop = this.mWorkContext.mActivity.getIntent().getStringExtra("crop");
				MediaItem item = mList.get(index);
				Uri uri = item.getContentUri();
				if (crop == null) {
					Intent result = new Intent();
					result.setData(uri);
					this.mWorkContext.mActivity.setResult(Activity.RESULT_OK, result);
				} else {
			        Intent intent = new Intent("com.android.camera.action.CROP", uri)
			                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
			                .putExtras(mScene.getData());
		            if (mScene.getData().getParcelable(MediaStore.EXTRA_OUTPUT) == null) {
		                intent.putExtra("return-data", true);
		            }
			        intent.putExtra("aspectX", 1);
			        intent.putExtra("aspectY", 1);
			        intent.putExtra("outputX", 96);
			        intent.putExtra("outputY", 96);
			        mWorkContext.mActivity.startActivity(intent);
				}
				this.mWorkContext.mActivity.finish();
				return;
			}
		} else if (mScene.mGridSceneMode == PhotoGridScene.GRID_SCENE_SELECT) {
			// Records the tapped item with the selection manager, then refreshes the title count.
			mSelectedManager.Add2SelectedList(2, index,
					mList.get(index).getPath());
			updateActionBarTitle();
		}
	}

	/**
	 * The spotlight values are the display size divided by the wallpaper's desired minimum size.
	 * Example: a 1080x1920 display with a 2160x1920 minimum gives spotlightX 0.5 and spotlightY
	 * 1.0. The launch and finish are posted to the UI thread.
	 */
	private void startCrop(int index) {
		Context activity = mWorkContext.mGlContext.uiContext();
		int width = activity.getWallpaperDesiredMinimumWidth();
		int height = activity.getWallpaperDesiredMinimumHeight();
		Display display = mWorkContext.mActivity.getWindowManager().getDefaultDisplay();
		float spotlightX = (float)display.getWidth() / width;
		float spotlightY = (float)display.getHeight() / height;
		MediaItem item = mList.get(index);
		final Intent intent = new Intent().setDataAndType(
			    item.getContentUri(), "image/*")
			    .putExtra("aspectX", width).putExtra("aspectY", height)
			    .putExtra("spotlightX", spotlightX)
			    .putExtra("spotlightY", spotlightY)
			    .setClass(mWorkContext.mGlContext.uiContext(), CropImage.class)
			    .putExtra("set-as-wallpaper", true);
		mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
			@Override
			public void run() {
			    mWorkContext.mGlContext.uiContext().startActivity(intent);
				mWorkContext.mActivity.finish();
			}		    
		}, 0);
	}
	
	/**
	 * Ignored during an enter zoom or when only placeholders exist. Otherwise it switches to
	 * select mode, clears the selection, asks for the options menu to be rebuilt, and selects the
	 * pressed item.
	 */
	@Override
	public void onLongItemClick(int index,float x,float y) {
		if (mEnterAnimation || mList == null){
			return;
		}
		mScene.mGridSceneMode = PhotoGridScene.GRID_SCENE_SELECT;
		mSelectedManager.clear();
		// notify actionbar invalidate
		mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

			@Override
			public void run() {
				mWorkContext.mActivity.invalidateOptionsMenu();
			}
		}, 0);
		mSelectedManager.Add2SelectedList(2, index,
				mList.get(index).getPath());
		updateActionBarTitle();
	}

	// select or cancel all
	public void setSelectAll(int selMode) {
		// SELECT_ALL walks every index below mTotalCount through mList, so it needs a loaded list;
		// any other mode besides SELECT_ALLUNSEL only records the mode.
		mSelectMode = selMode;
		if (mSelectMode == PhotoGridScene.SELECT_ALL) {
			for (int i = 0; i < mTotalCount; i++) {
				mSelectedManager.Add2SelectedList(2, i,
						mList.get(i).getPath(), true);
			}
		} else if (mSelectMode == PhotoGridScene.SELECT_ALLUNSEL) {
			mSelectedManager.clear();
		}
		updateActionBarTitle();
	}

	private void updateActionBarTitle() {
		// Posted to the UI thread after 10 ms; the count is read when the runnable runs, not when
		// it is posted.
		mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
			@Override
			public void run() {
				mScene.updateSelectedActionBarTitle(mSelectedManager.getCounts());
			}
		}, 10);
	}

	public void setSelectedManager(SelectedManager sm) {
		mSelectedManager = sm;
	}

	/**
	 * Every call rebuilds the size-dependent textures through initTexture.
	 */
	public void setItemWH(int w, int h) {
		mItemWidth = w;
		mItemHeight = h;
		Log.d(TAG, "PhotoGridView mItemWidth=" + mItemWidth + ", mItemHeight ="
				+ mItemHeight);
		initTexture();
	}

}
