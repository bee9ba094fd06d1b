/*
 * Three kinds of thread use the tree: the UI thread dispatches touches and keys, the GL thread
 * lays it out and draws it inside GLMainView's frame, and any thread may add, remove or hide
 * views. Children live in a copy-on-write list, so an iteration never sees the list change partway
 * through. Additions set mChildAdded, which the next frame's layout pass reads to place new
 * children. Key focus is a single reference kept on the root; requestFocus changes it, and D-pad
 * keys search for the next focus geometrically across the whole tree.
 */
package com.gartalin.opengl;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL11;

/**
 * A node of the GL view tree. Children draw after their parent, in add order, and get input
 * before it, topmost first. Bounds are relative to the parent.
 */
public class GLView {
	/** Flag bit of views that D-pad focus moves may land on. */
	public static final int FLAG_FOCUSABLE = 4;

	private final GLContext mContext;
	private final int mFlags;
	private final CopyOnWriteArrayList<GLView> mChildren = new CopyOnWriteArrayList<GLView>();
	private final Rect mBounds = new Rect();
	/**
	 * The volatile fields may be written on any thread and are read on the GL and UI threads.
	 */
	private volatile GLView mParent;
	private volatile boolean mVisible = true;
	/**
	 * False until the first layoutWH. Views that have not been laid out are skipped by focus
	 * search and placed by layoutRoot.
	 */
	private boolean mLaidOut;
	/**
	 * Set by addView and cleared when onLayout runs for this view.
	 */
	private volatile boolean mChildAdded;
	/** Only used on the root: the view that has the key focus. */
	private GLView mFocusView;

	public GLView(GLContext glContext, int flags) {
		mContext = glContext;
		mFlags = flags;
	}

	public GLContext glContext() {
		return mContext;
	}

	/** Adds v on top of the other children; it is laid out at the next frame. */
	public void addView(GLView v) {
		v.mParent = this;
		mChildren.add(v);
		mChildAdded = true;
		invalidate();
	}

	public void removeView(GLView v) {
		// Removing a view that is not a child does nothing, not even a redraw.
		if (mChildren.remove(v)) {
			v.mParent = null;
			invalidate();
		}
	}

	/** Asks for one more frame; callable from any thread. */
	public void invalidate() {
		mContext.requestRenderDelay(0);
	}

	public void setVisibility(boolean visible) {
		mVisible = visible;
		invalidate();
	}

	public boolean isVisibility() {
		return mVisible;
	}

	/** Sets the bounds, relative to the parent, then runs onLayout at once. */
	public void layoutWH(int x, int y, int width, int height) {
		// changeSize is true on the first layout or when the width or height differs; a move alone
		// gives false. Example: a 100x50 view moved from (0,0) to (10,10) at the same size passes
		// false.
		boolean changeSize = !mLaidOut || mBounds.width() != width || mBounds.height() != height;
		mBounds.set(x, y, x + width, y + height);
		mLaidOut = true;
		// onLayout places all children, so any pending additions are covered.
		mChildAdded = false;
		onLayout(changeSize);
	}

	public int getWidth() {
		return mBounds.width();
	}

	public int getHeight() {
		return mBounds.height();
	}

	public Rect getBounds() {
		return mBounds;
	}

	/** The bounds in surface coordinates. */
	public void getSurfaceRect(Rect out) {
		out.set(mBounds);
		// Adds the top-left corner of every ancestor. The root sits at (0,0), so the sum is in
		// surface pixels. Example: a child at (10,20) in a parent at (100,0) gets a top-left of
		// (110,20).
		for (GLView p = mParent; p != null; p = p.mParent) {
			out.offset(p.mBounds.left, p.mBounds.top);
		}
	}

	public void requestFocus() {
		// Focus is stored only on the root, so each tree has exactly one focused view.
		GLView root = mContext.glRootView();
		GLView old = root.mFocusView;
		if (old == this) {
			return;
		}
		root.mFocusView = this;
		// The old view loses focus before the new one gains it.
		if (old != null) {
			old.onFocusChanged(false);
		}
		onFocusChanged(true);
		invalidate();
	}

	/** Hook where subclasses build their children. */
	public void createSubViews() {
	}

	/**
	 * Default key handling: a D-pad key-down moves the focus to the nearest focusable view in
	 * that direction.
	 */
	public boolean onKeyEvent(KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		int dx = 0, dy = 0;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_LEFT: dx = -1; break;
		case KeyEvent.KEYCODE_DPAD_RIGHT: dx = 1; break;
		case KeyEvent.KEYCODE_DPAD_UP: dy = -1; break;
		case KeyEvent.KEYCODE_DPAD_DOWN: dy = 1; break;
		default: return false;
		}
		GLView root = mContext.glRootView();
		// The search starts from the focused view, or from the view that received the key when no
		// view has focus.
		GLView from = root.mFocusView != null ? root.mFocusView : this;
		Rect r = new Rect();
		from.getFocusReferenceRect(r);
		GLView[] best = new GLView[1];
		// One-element arrays carry the best match and its distance through the recursion.
		long[] bestDist = { Long.MAX_VALUE };
		root.findFocus(from, r.centerX(), r.centerY(), dx, dy, best, bestDist);
		if (best[0] == null) {
			return false;
		}
		best[0].requestFocus();
		return true;
	}

	private void findFocus(GLView from, int x, int y, int dx, int dy, GLView[] best,
			long[] bestDist) {
		if (!mVisible) {
			return;
		}
		// A candidate must be focusable, laid out, visible along with every ancestor, and not the
		// starting view. An invisible view returns above, which skips its whole subtree.
		if (this != from && (mFlags & FLAG_FOCUSABLE) != 0 && mLaidOut) {
			Rect r = new Rect();
			getFocusReferenceRect(r);
			// long keeps the squared distances from overflowing an int.
			long ox = r.centerX() - x, oy = r.centerY() - y;
			// Only centres ahead in the key's direction count, meaning the dot product with (dx,
			// dy) must be positive. Example: moving right from (100,100) picks (200,100), at
			// squared distance 10000, over (150,300), at 42500, and ignores (50,100) and
			// (100,300).
			if (ox * dx + oy * dy > 0) {
				long d = ox * ox + oy * oy;
				// Strictly less, so on a tie the view met first in tree order wins.
				if (d < bestDist[0]) {
					bestDist[0] = d;
					best[0] = this;
				}
			}
		}
		for (GLView c : mChildren) {
			c.findFocus(from, x, y, dx, dy, best, bestDist);
		}
	}

	/**
	 * Top-level views fill in lp here; it arrives preset to full size.
	 */
	protected void onGetLayoutParam(LayoutParam lp) {
	}

	/** Called after the bounds are set; places the children with layoutWH. */
	protected void onLayout(boolean changeSize) {
	}

	/** Draws this view; (left, top) is its surface position. */
	protected void onRender(GLCanvas canvas, int left, int top) {
	}

	/** True consumes the event; coordinates are surface pixels. */
	protected boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	protected void getFocusReferenceRect(Rect out) {
		getSurfaceRect(out);
	}

	protected void onFocusChanged(boolean gain) {
	}

	// ---- driven by GLMainView on the GL thread (layout, render) and the UI thread (input)

	/** On the root: places the children of the root, then reruns layouts of grown parents. */
	void layoutRoot(boolean sizeChanged, int width, int height) {
		// The root always covers the whole surface from (0,0).
		mBounds.set(0, 0, width, height);
		mLaidOut = true;
		// Only new children are placed, unless the size changed, in which case all are; a child
		// that is already laid out keeps its bounds.
		if (mChildAdded || sizeChanged) {
			mChildAdded = false;
			Rect r = new Rect();
			for (GLView c : mChildren) {
				if (sizeChanged || !c.mLaidOut) {
					// A fresh LayoutParam for each child, full size until the child changes it in
					// onGetLayoutParam.
					LayoutParam lp = new LayoutParam();
					c.onGetLayoutParam(lp);
					lp.resolve(width, height, r);
					c.layoutWH(r.left, r.top, r.width(), r.height());
				}
			}
		}
		// Runs every frame after the top-level placement, so a child added at any depth gets its
		// parent's onLayout rerun.
		for (GLView c : mChildren) {
			c.relayoutGrown();
		}
	}

	private void relayoutGrown() {
		// A view that has never been laid out is skipped here; its own first layoutWH will place
		// its children.
		if (mChildAdded && mLaidOut) {
			mChildAdded = false;
			onLayout(false);
		}
		for (GLView c : mChildren) {
			c.relayoutGrown();
		}
	}

	void render(GLCanvas canvas, int parentLeft, int parentTop) {
		// A hidden view hides its whole subtree.
		if (!mVisible) {
			return;
		}
		int left = parentLeft + mBounds.left;
		int top = parentTop + mBounds.top;
		GL11 gl = canvas.getGL();
		gl.glPushMatrix();
		// Each view draws from the identity modelview, and the pop restores the matrix, so
		// transforms set in onRender reach neither siblings nor children.
		gl.glLoadIdentity();
		onRender(canvas, left, top);
		gl.glPopMatrix();
		// Children draw after the parent, in add order, so later children cover earlier ones.
		for (GLView c : mChildren) {
			c.render(canvas, left, top);
		}
	}

	/** Finds the topmost visible view under (x, y) that consumes the event, children first. */
	GLView dispatchTouch(MotionEvent event, int parentLeft, int parentTop) {
		if (!mVisible) {
			return null;
		}
		int left = parentLeft + mBounds.left;
		int top = parentTop + mBounds.top;
		// The last-added child is tried first, because it is drawn on top.
		for (int i = mChildren.size() - 1; i >= 0; i--) {
			GLView c = mChildren.get(i);
			// Child bounds are relative to this view, so the event point is first shifted by this
			// view's surface position.
			if (c.mBounds.contains((int) event.getX() - left, (int) event.getY() - top)) {
				GLView target = c.dispatchTouch(event, left, top);
				if (target != null) {
					return target;
				}
			}
		}
		// When no child takes the event, this view is offered it, even if the point lies outside
		// its own bounds; the parent checked those bounds, but nothing checks them for the root.
		return onTouchEvent(event) ? this : null;
	}

	/** Keys go to the focused view and up its parents, then to the other visible top-level views. */
	boolean dispatchKey(KeyEvent event) {
		GLView asked = null;
		for (GLView v = mFocusView; v != null; v = v.mParent) {
			// A view in a hidden or detached branch is passed over, but its parents are still
			// asked.
			if (v.isShown() && v.onKeyEvent(event)) {
				return true;
			}
			// Remembers the top-level view on the focus chain, which has already been asked, so
			// the loop below does not ask it twice.
			asked = v.mParent == this ? v : asked;
		}
		// Then the other top-level children are asked, topmost first, whether or not they are
		// focusable.
		for (int i = mChildren.size() - 1; i >= 0; i--) {
			GLView c = mChildren.get(i);
			if (c != asked && c.mVisible && c.onKeyEvent(event)) {
				return true;
			}
		}
		return false;
	}

	private boolean isShown() {
		GLView v = this;
		// Checks the visibility of each view up to, but not including, the top of the chain. The
		// top must be the root, so a view removed from the tree counts as not shown.
		for (; v.mParent != null; v = v.mParent) {
			if (!v.mVisible) {
				return false;
			}
		}
		return v == mContext.glRootView();
	}
}
