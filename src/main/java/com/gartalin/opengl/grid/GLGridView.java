/*
 * Lays out adapter cells column by column, with the row count derived from the height, and draws
 * only the columns under the horizontal scroll offset, plus a scroll bar. Touch handling runs on
 * the UI thread and drags or flings the offset. The render thread reads that offset, so every
 * write to shared layout state (mScroll, mFlinging, selection scrolling) and every hit test is
 * done under the render lock. Taps, long presses, D-pad confirms and focus changes are resolved to
 * an index first and then posted to the GL thread for the listeners. An optional entry animation
 * gives each cell a depth that depends on its distance from a point.
 */
package com.gartalin.opengl.grid;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.gartalin.opengl.FloatAnim;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.ResourceTexture;
import com.gartalin.opengl.Texture;

/**
 * A grid of adapter-drawn cells that scrolls horizontally: cells fill columns top to bottom, the
 * row count follows the height. Taps, long presses and D-pad moves go to the listeners on the
 * GL thread.
 */
public class GLGridView extends GLView {
	public interface IOnItemClickListener {
		void onItemClick(int index, float x, float y);
	}

	public interface IOnItemLongClickListener {
		void onLongItemClick(int index, float x, float y);
	}

	public interface IOnItemFocusChangeListener {
		void onItemFocusChange(int oldIndex, int newIndex);
	}

	/**
	 * Fling duration in ms. It also scales the fling distance: velocity times half this value, in
	 * seconds.
	 */
	private static final long FLING_MS = 400;
	/**
	 * How long each cell's own entry animation lasts. Later cells only start it later.
	 */
	private static final long DIFF_MS = 300;
	/** How far back a cell starts its entry animation. */
	private static final float DIFF_DEPTH = 0.05f;

	private IGLGridAdapter mAdapter;
	private IOnItemClickListener mClickListener;
	private IOnItemLongClickListener mLongClickListener;
	private IOnItemFocusChangeListener mFocusListener;
	private int mScrollMode;
	private int mSlideMode;
	private Texture mTrack;
	private Texture mThumb;
	private int mScrollBarSize;
	private int mHSpace;
	private int mVSpace;
	private final Rect mPadding = new Rect();
	/**
	 * Written under the render lock by setSelectedItem and read without it by key handling and
	 * onRender.
	 */
	private volatile int mSelected = -1;
	private boolean mFocused;
	/**
	 * Horizontal scroll in pixels, kept in [0, max] by clampScroll. The UI thread writes it under
	 * the render lock, and onRender also writes it while a fling runs.
	 */
	private float mScroll;
	private final FloatAnim mFling = new FloatAnim();
	/**
	 * While true, onRender takes the scroll from mFling instead of leaving mScroll as it is.
	 */
	private boolean mFlinging;
	/**
	 * One instance is refilled for every cell, so values read from it are valid only during that
	 * drawItem call.
	 */
	private final GridDrawArgs mArgs = new GridDrawArgs();
	// entry animation
	private final FloatAnim mDiffAnim = new FloatAnim();
	private int mDiffX, mDiffY;
	private float mDiffZ, mDiffDelay;
	private long mDiffDuration;
	// touch (UI thread)
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	private VelocityTracker mVelocity;
	private float mDownX, mLastX;
	private boolean mDragging;
	private boolean mLongPressed;
	private float mDownYRel;
	/**
	 * Posted on ACTION_DOWN with the long-press timeout and removed on a drag, up or cancel. Once
	 * it has fired, mLongPressed keeps the following ACTION_UP from also firing a click.
	 */
	private final Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			mLongPressed = true;
			fireItem(mDownX, mDownYRel, true);
		}
	};

	public GLGridView(GLContext glContext) {
		super(glContext, 7);
	}

	public void setGridAdapter(IGLGridAdapter adapter) {
		mAdapter = adapter;
		invalidate();
	}

	public void setOnItemClickListener(IOnItemClickListener l) {
		mClickListener = l;
	}

	public void setItemLongClickListener(IOnItemLongClickListener l) {
		mLongClickListener = l;
	}

	public void setItemChangeListener(IOnItemFocusChangeListener l) {
		mFocusListener = l;
	}

	/** 0: horizontal scrolling. */
	public void setScrollMode(int mode) {
		mScrollMode = mode;
	}

	public void setSlideMode(int mode) {
		mSlideMode = mode;
	}

	public void setHorizontalScrollBarRes(int trackRes, int thumbRes) {
		mTrack = new ResourceTexture(trackRes, true);
		mThumb = new ResourceTexture(thumbRes, true);
	}

	public void setScrollBarSize(int px) {
		mScrollBarSize = px;
	}

	public void setHorizontalSpace(int px) {
		mHSpace = px;
	}

	public void setVerticalSpace(int px) {
		mVSpace = px;
	}

	public void setPadding(int left, int top, int right, int bottom) {
		mPadding.set(left, top, right, bottom);
	}

	public Rect getPaddingRect() {
		return new Rect(mPadding);
	}

	/** Selects index (negative: none) and scrolls it into view at once. */
	public void setSelectedItem(int index) {
		glContext().lockRenderThread();
		try {
			mSelected = index;
			// The selection is stored even when there is no adapter or width yet. Only the scroll
			// adjustment is skipped.
			if (index >= 0 && mAdapter != null && getWidth() > 0) {
				// The column is index / rows. For example, with 3 rows, a pitch of 110 and left
				// padding 10, index 7 is in column 2, whose left edge is at 230.
				float left = mPadding.left + (index / rows()) * pitchX();
				float visible = getWidth() - mPadding.left - mPadding.right;
				// Scrolls as little as needed: a cell cut off on the left is aligned with the left
				// padding, and one cut off on the right is aligned with the right edge of the
				// visible area.
				if (left - mScroll < mPadding.left) {
					mScroll = left - mPadding.left;
				} else if (left + mAdapter.getItemWidth() - mScroll > mPadding.left + visible) {
					mScroll = left + mAdapter.getItemWidth() - mPadding.left - visible;
				}
				mScroll = clampScroll(mScroll);
				// Stops any fling so the next frame does not overwrite the jump with the fling's
				// value.
				mFlinging = false;
			}
		} finally {
			glContext().unlockRenderThread();
		}
		invalidate();
	}

	public int getSelectedItem() {
		return mSelected;
	}

	/** Writes the centre of item index, relative to the grid, at the current scroll. */
	public void findItemXY(int index, float[] out) {
		int rows = rows();
		// Needs an adapter. Column and row come from integer division and remainder of the index,
		// as in the layout.
		out[0] = mPadding.left + (index / rows) * pitchX() - mScroll + mAdapter.getItemWidth() / 2f;
		out[1] = mPadding.top + (index % rows) * pitchY() + mAdapter.getItemHeight() / 2f;
	}

	/**
	 * Cells come forward from params[0] - 0.05 in depth, those nearest (x, y) (grid pixels)
	 * first, each cell of distance starting params[1] ms later.
	 */
	public void startDiffAnimation(int x, int y, float[] params) {
		mDiffX = x;
		mDiffY = y;
		mDiffZ = params[0];
		mDiffDelay = params[1];
		// Estimates the largest distance in cells across the view, so the total duration lets the
		// farthest cell finish. Example: 800x400 with pitches 110 and 120 gives ceil(1200/110) =
		// 11 cells; with a 30 ms delay the duration is 300 + 330 = 630 ms.
		int cells = (int) Math.ceil((getWidth() + getHeight())
				/ (float) Math.max(1, Math.min(pitchX(), pitchY())));
		mDiffDuration = DIFF_MS + (long) (cells * mDiffDelay);
		mDiffAnim.animateValue(0, 1, mDiffDuration);
		invalidate();
	}

	@Override
	protected void onFocusChanged(boolean gain) {
		mFocused = gain;
		invalidate();
	}

	private int pitchX() {
		return mAdapter.getItemWidth() + mHSpace;
	}

	private int pitchY() {
		return mAdapter.getItemHeight() + mVSpace;
	}

	private int rows() {
		// Adding one mVSpace accounts for the missing gap after the last row. Example: height 400,
		// no padding, item height 120 and spacing 10 give 410/130 = 3 rows, which need 380 px.
		// There is at least one row even when a cell is taller than the view.
		int rows = (getHeight() - mPadding.top - mPadding.bottom + mVSpace) / Math.max(1, pitchY());
		return Math.max(1, rows);
	}

	private float clampScroll(float scroll) {
		// Columns are the count divided by rows, rounded up. The content width drops the trailing
		// gap, and the limit is 0 when the content fits.
		int columns = (mAdapter.getCount() + rows() - 1) / rows();
		float content = columns * pitchX() - mHSpace;
		float max = Math.max(0, content - (getWidth() - mPadding.left - mPadding.right));
		return Math.max(0, Math.min(max, scroll));
	}

	/** Index of the cell at grid pixel (x, y), or -1. */
	private int hitItem(float x, float y) {
		// Converts from view pixels to content pixels, so points in the left or top padding miss.
		float cx = x - mPadding.left + mScroll, cy = y - mPadding.top;
		if (cx < 0 || cy < 0) {
			return -1;
		}
		int col = (int) (cx / pitchX()), row = (int) (cy / pitchY());
		// Points in the gaps between cells, or below the last row, hit nothing.
		if (cx - col * pitchX() >= mAdapter.getItemWidth()
				|| cy - row * pitchY() >= mAdapter.getItemHeight() || row >= rows()) {
			return -1;
		}
		// Index order is column-major, matching onRender.
		int index = col * rows() + row;
		return index < mAdapter.getCount() ? index : -1;
	}

	@Override
	protected void onRender(GLCanvas canvas, int left, int top) {
		if (mAdapter == null) {
			return;
		}
		boolean more = false;
		if (mFlinging) {
			// Advances the fling and clamps it, since the layout may have changed since its target
			// was chosen.
			mScroll = clampScroll(mFling.getCurValue());
			mFlinging = mFling.isAnimating();
			more = mFlinging;
		}
		int count = mAdapter.getCount();
		int itemW = mAdapter.getItemWidth(), itemH = mAdapter.getItemHeight();
		int rows = rows(), pitchX = pitchX(), pitchY = pitchY();
		// Only columns from the one under the left edge to the one under the right edge are
		// visited. Indexes past the count are cut by the break below.
		int firstCol = Math.max(0, (int) (mScroll / Math.max(1, pitchX)));
		int lastCol = (int) ((mScroll + getWidth()) / Math.max(1, pitchX));
		boolean diff = mDiffAnim.isAnimating();
		GridDrawArgs args = mArgs;
		for (int col = firstCol; col <= lastCol; col++) {
			for (int row = 0; row < rows; row++) {
				int index = col * rows + row;
				// Later rows of this column have larger indexes, so the rest of the column is
				// empty too.
				if (index >= count) {
					break;
				}
				float x = mPadding.left + col * pitchX - mScroll;
				float y = mPadding.top + row * pitchY;
				args.canvas = canvas;
				args.tm = canvas.getTextureManager();
				args.itemIndex = index;
				args.itemWidth = itemW;
				args.itemHeight = itemH;
				// x and y are view-relative, while the adapter gets surface pixels, offset by the
				// view's left and top.
				args.itemLeft = left + x;
				args.itemTop = top + y;
				args.itemCenterX = args.itemLeft + itemW / 2f;
				args.itemCenterY = args.itemTop + itemH / 2f;
				// diffZ takes the view-relative centre, the same space as mDiffX and mDiffY.
				args.z = diff ? diffZ(x + itemW / 2f, y + itemH / 2f) : 0;
				args.isFocused = mFocused && index == mSelected;
				more |= mAdapter.drawItem(args);
			}
		}
		drawScrollBar(canvas, left, top, count, rows);
		// Keeps frames coming while a fling runs, any cell asked for one, or the entry animation
		// is running.
		if (more || diff) {
			invalidate();
		}
	}

	private float diffZ(float cx, float cy) {
		// Distance from the animation origin, measured in cells of the smaller pitch.
		float distance = (float) Math.hypot(cx - mDiffX, cy - mDiffY)
				/ Math.max(1, Math.min(pitchX(), pitchY()));
		// Example: 2 cells away with a 30 ms delay, the cell starts at 60 ms. At 210 ms overall, t
		// = 150/300 = 0.5, so z is params[0] - 0.025.
		long start = (long) (distance * mDiffDelay);
		long elapsed = (long) (mDiffAnim.getCurValue() * mDiffDuration) - start;
		float t = Math.max(0, Math.min(1, elapsed / (float) DIFF_MS));
		return mDiffZ - DIFF_DEPTH * (1 - t);
	}

	private void drawScrollBar(GLCanvas canvas, int left, int top, int count, int rows) {
		// The thumb is as wide as the visible share of the content, but never narrower than the
		// bar is tall. Its offset is in proportion to scroll over the maximum scroll. Example:
		// visible 800 and content 2000 give a 320 px thumb, and at scroll 600 of 1200 it sits 240
		// px in.
		int columns = (count + rows - 1) / rows;
		float content = columns * pitchX() - mHSpace;
		float visible = getWidth() - mPadding.left - mPadding.right;
		// Returning when the content fits also keeps content - visible below from being zero or
		// negative.
		if (mTrack == null || mScrollBarSize <= 0 || content <= visible) {
			return;
		}
		float y = top + getHeight() - mScrollBarSize;
		float x = left + mPadding.left;
		canvas.draw2D(mTrack, x, y, visible, mScrollBarSize);
		float thumbW = Math.max(mScrollBarSize, visible * visible / content);
		float thumbX = x + (visible - thumbW) * mScroll / (content - visible);
		canvas.draw2D(mThumb, thumbX, y, thumbW, mScrollBarSize);
	}

	// ---- input (UI thread)

	@Override
	protected boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null) {
			return false;
		}
		Rect r = new Rect();
		getSurfaceRect(r);
		// Touch positions are made relative to the view's rect on the surface, the same space
		// hitItem uses.
		float x = event.getX() - r.left;
		ViewConfiguration config = ViewConfiguration.get(glContext().uiContext());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mVelocity = VelocityTracker.obtain();
			mVelocity.addMovement(event);
			mDownX = mLastX = x;
			mDownYRel = event.getY() - r.top;
			mDragging = false;
			mLongPressed = false;
			// Touching stops a running fling. The flag is written under the lock because onRender
			// reads and writes it.
			glContext().lockRenderThread();
			mFlinging = false;
			glContext().unlockRenderThread();
			mUIHandler.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (mVelocity != null) {
				mVelocity.addMovement(event);
			}
			// Only horizontal travel past the touch slop starts a drag. Once dragging, the pending
			// long press is cancelled.
			if (!mDragging && Math.abs(x - mDownX) > config.getScaledTouchSlop()) {
				mDragging = true;
				cancelLongPress();
			}
			if (mDragging) {
				glContext().lockRenderThread();
				try {
					// Moving the finger right reduces the scroll, so the content follows the
					// finger.
					mScroll = clampScroll(mScroll - (x - mLastX));
				} finally {
					glContext().unlockRenderThread();
				}
				mLastX = x;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			cancelLongPress();
			if (mDragging && mVelocity != null) {
				mVelocity.addMovement(event);
				// Velocity in pixels per second.
				mVelocity.computeCurrentVelocity(1000);
				float velocity = mVelocity.getXVelocity();
				glContext().lockRenderThread();
				try {
					// Target = scroll - velocity x 0.2 s, clamped. A leftward swipe at -1500 px/s
					// moves the content 300 px further along.
					mFling.animateValue(mScroll, clampScroll(mScroll - velocity * FLING_MS / 2000f), FLING_MS);
					mFlinging = true;
				} finally {
					glContext().unlockRenderThread();
				}
				invalidate();
			} else if (!mDragging && !mLongPressed) {
				fireItem(x, event.getY() - r.top, false);
			}
			recycleVelocity();
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelLongPress();
			recycleVelocity();
			break;
		}
		return true;
	}

	private void cancelLongPress() {
		mUIHandler.removeCallbacks(mLongPress);
	}

	private void recycleVelocity() {
		if (mVelocity != null) {
			mVelocity.recycle();
			mVelocity = null;
		}
	}

	/**
	 * The hit test runs under the render lock because it reads the scroll and layout that the
	 * render thread changes. The listener then runs on the GL thread with the index found here.
	 */
	private void fireItem(final float x, final float y, final boolean longClick) {
		final int index;
		glContext().lockRenderThread();
		try {
			index = hitItem(x, y);
		} finally {
			glContext().unlockRenderThread();
		}
		if (index < 0) {
			return;
		}
		glContext().postRunnable(new Runnable() {
			@Override
			public void run() {
				if (longClick) {
					if (mLongClickListener != null) {
						mLongClickListener.onLongItemClick(index, x, y);
					}
				} else if (mClickListener != null) {
					mClickListener.onItemClick(index, x, y);
				}
			}
		}, 0);
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// With no items, every key gets the default handling.
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return super.onKeyEvent(event);
		}
		int code = event.getKeyCode();
		// Confirm acts on key up. Moves act on every other key action.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)
					&& mSelected >= 0) {
				float[] xy = new float[2];
				findItemXY(mSelected, xy);
				final int index = mSelected;
				final float x = xy[0], y = xy[1];
				glContext().postRunnable(new Runnable() {
					@Override
					public void run() {
						if (mClickListener != null) {
							mClickListener.onItemClick(index, x, y);
						}
					}
				}, 0);
				return true;
			}
			return super.onKeyEvent(event);
		}
		// With no selection, moves are counted from index 0.
		int rows = rows(), old = mSelected, next = old < 0 ? 0 : old;
		switch (code) {
		// Left and right jump a whole column, which is rows indexes apart. Up and down stay within
		// the column and give -1 at its top or bottom.
		case KeyEvent.KEYCODE_DPAD_LEFT: next -= rows; break;
		case KeyEvent.KEYCODE_DPAD_RIGHT: next += rows; break;
		case KeyEvent.KEYCODE_DPAD_UP: next = next % rows == 0 ? -1 : next - 1; break;
		case KeyEvent.KEYCODE_DPAD_DOWN: next = next % rows == rows - 1 ? -1 : next + 1; break;
		default: return super.onKeyEvent(event);
		}
		// With a selection, a move past the grid's edge is passed on to the default handling.
		// Without one, any move selects a clamped index: for example, 3 rows and DPAD_LEFT give
		// -3, which becomes 0.
		if (old >= 0 && (next < 0 || next >= mAdapter.getCount())) {
			return super.onKeyEvent(event);
		}
		final int from = old;
		final int to = Math.max(0, Math.min(mAdapter.getCount() - 1, next));
		// Takes the render lock itself and scrolls the new cell into view before the listener
		// hears of the change.
		setSelectedItem(to);
		glContext().postRunnable(new Runnable() {
			@Override
			public void run() {
				if (mFocusListener != null) {
					mFocusListener.onItemFocusChange(from, to);
				}
			}
		}, 0);
		return true;
	}
}
