/*
 * Feeds a GLGridView with square thumbnail cells. setData may swap the list from another thread,
 * so getCount and drawItem each read the volatile reference once and work on that copy. Thumbnails
 * come from a shared LRU cache keyed by the item path, and a cell whose thumbnail is missing
 * creates and caches one on first draw. changeThumbBarStatus starts a fade, and getThumbGridAlpha,
 * polled by the caller, hides the grid view once a fade-out has finished. Clicks go to the thumb
 * listener by index.
 */
package com.gartalin.photo;

import com.gartalin.data.MediaItem;
import com.gartalin.opengl.FloatAnim;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.opengl.grid.GridDrawArgs;
import com.gartalin.opengl.grid.HitTestArgs;
import com.gartalin.opengl.grid.IGLGridAdapter;
import com.gartalin.photo.texture.ThumbTexture;
import com.gartalin.util.LruCache;

import java.util.ArrayList;

/**
 * The thumbnail strip of the photo page: one cell per picture, the current one framed. The strip
 * fades in and out as a whole.
 */
public class ThumbGridAdapter implements IGLGridAdapter, GLGridView.IOnItemClickListener {
	/**
	 * Cell width and height, both returned to the grid; FRAME_WIDTH is the frame's thickness in
	 * the same units.
	 */
	private static final int ITEM_SIZE = 90;
	private static final long FADE_TIME = 300;
	private static final int FRAME_COLOR = 0xff0099cc;
	private static final int FRAME_WIDTH = 3;

	private volatile ArrayList<MediaItem> mList;
	private final LruCache<String, Texture> mThumbCache;
	private final GLGridView mGridView;
	private GLSingleView.ThumbListener mListener;
	/**
	 * -1 matches no cell, so no cell is framed until setCurrentIndex runs; a focused cell is
	 * framed either way.
	 */
	private volatile int mCurrentIndex = -1;
	private final FloatAnim mAlphaAnim = new FloatAnim();
	/**
	 * Target state of the fade; the grid view's visibility lags behind it while a fade-out runs.
	 */
	private boolean mShown;
	private VertexDrawer mDrawer;

	public ThumbGridAdapter(ArrayList<MediaItem> list, LruCache<String, Texture> thumbCache,
			GLGridView gridView) {
		mList = list;
		mThumbCache = thumbCache;
		mGridView = gridView;
	}

	public void setThumbListener(GLSingleView.ThumbListener listener) {
		mListener = listener;
	}

	public void setCurrentIndex(int index) {
		mCurrentIndex = index;
		mGridView.invalidate();
	}

	/** Replaces the list; may be called from a background thread. */
	public void setData(ArrayList<MediaItem> list) {
		mList = list;
		mGridView.invalidate();
	}

	/** The strip's fade, 0 (hidden) to 1 (shown). The strip is hidden once faded out. */
	public float getThumbGridAlpha() {
		float alpha = mAlphaAnim.getCurValue();
		// Hiding waits for the fade-out to end so its last frames still draw, while showing
		// happens at once in changeThumbBarStatus.
		if (!mShown && !mAlphaAnim.isAnimating() && mGridView.isVisibility()) {
			mGridView.setVisibility(false);
		}
		return alpha;
	}

	/** Shows the hidden strip or hides the shown one, with a fade. */
	public void changeThumbBarStatus() {
		mShown = !mShown;
		// Starting from the current value lets a toggle in mid-fade reverse smoothly instead of
		// jumping to 0 or 1.
		mAlphaAnim.animateValue(mAlphaAnim.getCurValue(), mShown ? 1 : 0, FADE_TIME);
		if (mShown) {
			mGridView.setVisibility(true);
		}
		mGridView.invalidate();
	}

	@Override
	public int getCount() {
		// One read of the volatile field, so the null check and the size come from the same list.
		ArrayList<MediaItem> list = mList;
		return list == null ? 0 : list.size();
	}

	@Override
	public int getItemWidth() {
		return ITEM_SIZE;
	}

	@Override
	public int getItemHeight() {
		return ITEM_SIZE;
	}

	@Override
	public boolean drawItem(GridDrawArgs args) {
		ArrayList<MediaItem> list = mList;
		// The list may have been replaced by a shorter one since the grid counted it.
		if (list == null || args.itemIndex >= list.size()) {
			return false;
		}
		float alpha = mAlphaAnim.getCurValue();
		boolean fading = mAlphaAnim.isAnimating();
		MediaItem item = list.get(args.itemIndex);
		String key = item.getPath().toString();
		Texture thumb = mThumbCache.get(key);
		if (thumb == null) {
			thumb = new ThumbTexture(item);
			mThumbCache.put(key, thumb);
		}
		if (mDrawer == null) {
			// Created on first draw and shared by every cell; each call below resets its texture,
			// size and depth.
			mDrawer = new VertexDrawer(-0.3f, null);
		}
		args.canvas.setAlpha(alpha);
		mDrawer.setTexture(thumb);
		mDrawer.setDrawSize(args.itemWidth, args.itemHeight);
		mDrawer.setZ(args.z);
		mDrawer.draw(args.canvas, args.itemLeft, args.itemTop, 0);
		if (args.itemIndex == mCurrentIndex || args.isFocused) {
			float x = args.itemLeft, y = args.itemTop, w = args.itemWidth, h = args.itemHeight;
			// Offset by 0.001 from the thumbnail's depth (-0.3 plus the cell's z) so the frame and
			// the picture do not share a depth.
			float z = -0.3f + args.z + 0.001f;
			// Four strips along the top, bottom, left and right edges, each FRAME_WIDTH thick; a
			// 90-wide cell at x = 0 gets its right strip from x = 87 to 90.
			args.canvas.fillRect(FRAME_COLOR, x, y, z, w, FRAME_WIDTH);
			args.canvas.fillRect(FRAME_COLOR, x, y + h - FRAME_WIDTH, z, w, FRAME_WIDTH);
			args.canvas.fillRect(FRAME_COLOR, x, y, z, FRAME_WIDTH, h);
			args.canvas.fillRect(FRAME_COLOR, x + w - FRAME_WIDTH, y, z, FRAME_WIDTH, h);
		}
		// Restores full alpha for whatever the grid draws next.
		args.canvas.setAlpha(1);
		// Reports whether the fade was still running when this cell was drawn.
		return fading;
	}

	@Override
	public boolean dragItem(int from, int to) {
		return false;
	}

	@Override
	public int hitTest(HitTestArgs args) {
		return 0;
	}

	@Override
	public void onItemClick(int index, float x, float y) {
		if (mListener != null) {
			mListener.onClick(index);
		}
	}
}
