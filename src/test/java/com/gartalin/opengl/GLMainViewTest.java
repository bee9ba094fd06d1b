/*
 * Hosts a GLMainView in a Robolectric activity and runs its frames by advancing the main looper
 * clock with frames(). The tests check the runnable queue, idle listeners, layout passes, touch
 * dispatch through nested views, grid clicks and long presses, texture upload and binding, and
 * FloatAnim timing. Probe views append to the shared mLog, so most assertions compare the exact
 * order of logged entries. touch() feeds events straight to the view, each stamped with the
 * current uptime.
 */
package com.gartalin.opengl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.opengl.grid.GridDrawArgs;
import com.gartalin.opengl.grid.HitTestArgs;
import com.gartalin.opengl.grid.IGLGridAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GLMainViewTest {
	private GLMainView mView;
	/**
	 * Shared by all Probes and callbacks; tests clear it before the steps whose order they assert.
	 */
	private final ArrayList<String> mLog = new ArrayList<String>();

	/** Logs its layouts and touches; consumes touches when asked. */
	private class Probe extends GLView {
		final String mName;
		boolean mConsume;

		Probe(String name, boolean consume) {
			super(mView, 7);
			mName = name;
			mConsume = consume;
		}

		@Override
		protected void onLayout(boolean changeSize) {
			// Logs both the changeSize flag and the current size, so a test can tell the first
			// layout from a resize.
			mLog.add(mName + ".layout(" + changeSize + "," + getWidth() + "x" + getHeight() + ")");
		}

		@Override
		protected boolean onTouchEvent(MotionEvent event) {
			mLog.add(mName + ".touch");
			// The return value decides whether dispatch stops here or continues to the parent.
			return mConsume;
		}
	}

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mView = new GLMainView(activity, null);
		activity.setContentView(mView);
		// setUp idles 50 ms so the view's first frames have run before any test posts work or adds
		// views.
		frames(50);
	}

	private static void frames(long ms) {
		// Advances the main looper clock by ms and runs everything that comes due in that span.
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		mView.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void postedRunnablesRunInOrderAfterTheirDelay() throws Exception {
		// The 100 ms runnable is posted first, yet must run after all the zero-delay ones.
		mView.postRunnable(() -> mLog.add("late"), 100);
		mView.postRunnable(() -> mLog.add("a"), 0);
		mView.postRunnable(() -> mView.postRunnable(() -> mLog.add("c"), 0), 0);
		mView.postRunnable(() -> mLog.add("b"), 0);
		assertEquals("[]", mLog.toString());
		// After 50 ms the zero-delay runnables have run in post order. c, posted from inside a
		// running runnable, runs after b within the same 50 ms.
		frames(50);
		assertEquals("[a, b, c]", mLog.toString());
		// 50 + 60 = 110 ms have now passed, beyond late's 100 ms delay.
		frames(60);
		assertEquals("[a, b, c, late]", mLog.toString());

		Thread worker = new Thread(() -> mView.postUIThreadRunnable(
				() -> mLog.add(Looper.myLooper() == Looper.getMainLooper() ? "ui" : "other"), 0));
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		// Entry 4 comes after a, b, c and late, and records whether the runnable posted from the
		// worker thread ran on the main looper.
		assertEquals("ui", mLog.get(4));
	}

	@Test
	public void anIdleListenerThatReturnsFalseIsDropped() {
		int[] calls = new int[2];
		// The first listener returns false on its first call (++ gives 1, which is not below 0);
		// the second always returns true.
		mView.addIdleListener((context, canvas) -> ++calls[0] < 0);
		mView.addIdleListener((context, canvas) -> ++calls[1] > 0);
		frames(50);
		// After 50 idle milliseconds each listener has run once, not once per looper tick.
		assertEquals(1, calls[1]);
		// invalidate() forces another frame. The listener that returned false is not called again;
		// the other one is.
		mView.glRootView().invalidate();
		frames(50);
		assertEquals(1, calls[0]);
		assertEquals(2, calls[1]);
	}

	@Test
	public void layoutWaitsForTheFirstFrameAndRerunsOnResize() {
		Probe p = new Probe("p", false);
		mView.glRootView().addView(p);
		// Adding a view lays nothing out until a frame runs.
		assertEquals("[]", mLog.toString());
		frames(20);
		assertEquals("[p.layout(true," + mView.getWidth() + "x" + mView.getHeight() + ")]",
				mLog.toString());
		ShadowSurfaceView shadow = Shadow.extract(mView);
		// A surface change to 800x600 triggers a second layout with changeSize true and updates
		// the canvas surface width.
		shadow.getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 800, 600);
		frames(20);
		assertEquals("p.layout(true,800x600)", mLog.get(1));
		assertEquals(800, mView.glCanvas().getSurfaceWidth());
	}

	@Test
	public void aTouchGoesToTheTopmostVisibleViewThenToItsParent() {
		Probe parent = new Probe("parent", true);
		Probe child = new Probe("child", false);
		Probe top = new Probe("top", true);
		mView.glRootView().addView(parent);
		parent.addView(child);
		parent.addView(top);
		// child and top both cover the 0..100 square. top was added after child, so it is the
		// topmost view, but it starts out invisible.
		child.layoutWH(0, 0, 100, 100);
		top.layoutWH(0, 0, 100, 100);
		top.setVisibility(false);
		frames(20);
		mLog.clear();
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		touch(MotionEvent.ACTION_UP, 50, 50);
		// The down first reaches child, which does not consume it, then parent, which does. The
		// following up goes only to parent.
		assertEquals("[child.touch, parent.touch, parent.touch]", mLog.toString());
		mLog.clear();
		top.setVisibility(true);
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		// With top visible, the down at 50,50 stops at top. The down at 150,150 lies outside both
		// children, so only parent gets it.
		touch(MotionEvent.ACTION_DOWN, 150, 150);
		assertEquals("[top.touch, parent.touch]", mLog.toString());
	}

	@Test
	public void gridTapsAndLongPressesReachTheAdapter() {
		GLGridView grid = new GLGridView(mView);
		grid.setGridAdapter(new IGLGridAdapter() {
			public int getCount() { return 10; }
			public int getItemWidth() { return 100; }
			public int getItemHeight() { return 100; }
			public boolean drawItem(GridDrawArgs args) { return false; }
			public boolean dragItem(int from, int to) { return false; }
			public int hitTest(HitTestArgs args) { return 0; }
		});
		grid.setOnItemClickListener((i, x, y) -> mLog.add("click " + i));
		grid.setItemLongClickListener((i, x, y) -> mLog.add("long " + i));
		mView.glRootView().addView(grid);
		frames(20);
		// Index rows + 2 at (150, 250) means column 1, row 2. Items therefore fill each column top
		// to bottom: index = column * rows + row.
		int rows = grid.getHeight() / 100;
		touch(MotionEvent.ACTION_DOWN, 150, 250);
		touch(MotionEvent.ACTION_UP, 150, 250);
		frames(20);
		assertEquals("[click " + (rows + 2) + "]", mLog.toString());
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		// Holding past the long press timeout reports long 0, and the following up adds no click.
		frames(ViewConfiguration.getLongPressTimeout() + 20);
		touch(MotionEvent.ACTION_UP, 50, 50);
		frames(20);
		assertEquals("[click " + (rows + 2) + ", long 0]", mLog.toString());
	}

	@Test
	public void aTextureIsUploadedOnceAndBoundAfter() {
		int[] loads = new int[1];
		Texture t = new Texture() {
			@Override
			protected Bitmap load(Context context) {
				loads[0]++;
				return Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
			}
		};
		boolean[] bound = new boolean[3];
		// The first bind, made inside a frame, returns false because the texture has not been
		// uploaded yet.
		mView.postRunnable(() -> bound[0] = mView.getTextureManager().bind(t), 0);
		frames(20);
		assertFalse(bound[0]);
		// Waits at most 5 s for the upload, pumping frames and yielding between checks.
		for (long end = System.currentTimeMillis() + 5000; !t.isUploaded()
				&& System.currentTimeMillis() < end;) {
			frames(20);
			Thread.yield();
		}
		mView.postRunnable(() -> {
			bound[1] = mView.getTextureManager().bind(t);
			mView.getTextureManager().uploadTexture(t);
			bound[2] = mView.getTextureManager().bindForce(t);
		}, 0);
		frames(20);
		assertTrue(bound[1] && bound[2]);
		// A second uploadTexture and a bindForce after the upload do not call load again.
		assertEquals(1, loads[0]);
		// The expected value is 100 / 128 = 0.78125, while getHeight still reports the bitmap's
		// 60.
		assertEquals(100f / 128, t.getNormalizedWidth(), 0);
		assertEquals(60, t.getHeight());
	}

	@Test
	public void floatAnimMovesOverItsDurationAndZeroJumps() {
		FloatAnim anim = new FloatAnim();
		assertEquals(0, anim.getCurValue(), 0);
		// Linear over 100 ms: at 50 ms the value is 10 + (20 - 10) * 0.5 = 15.
		anim.animateValue(10, 20, 100);
		assertTrue(anim.isAnimating());
		frames(50);
		assertEquals(15, anim.getCurValue(), 0.01);
		frames(50);
		assertFalse(anim.isAnimating());
		assertEquals(20, anim.getCurValue(), 0);
		// Equal start and end values still count as animating.
		anim.animateValue(3, 3, 100);
		assertTrue(anim.isAnimating());
		// A zero duration jumps straight to the end value and stops.
		anim.animateValue(0, 7, 0);
		assertFalse(anim.isAnimating());
		assertEquals(7, anim.getCurValue(), 0);
	}
}
