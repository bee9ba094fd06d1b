/*
 * Holds the objects that every GL view shares and drives them one frame at a time. Any thread may
 * post GL work or ask for a frame. Each frame, under the render lock, clears the frame flag, hands
 * the GL handle to the canvas and texture manager, uploads loaded textures, runs due tasks, lays
 * out the tree and draws it from the root; the idle listeners run only if nothing asked for
 * another frame. Input arrives on the UI thread: a touch-down picks one target view for the whole
 * gesture, and keys go through the root's focus chain.
 */
package com.gartalin.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The GL surface of the activity and its own renderer: it renders the GL view tree on demand,
 * runs the GL-side queue between frames and feeds touches and keys to the views.
 */
public class GLMainView extends GLSurfaceView implements GLContext, GLSurfaceView.Renderer {
	/**
	 * 45 degrees matches GLCanvas.TAN_HALF_FOVY, the tangent of half this angle; changing one
	 * without the other breaks the pixel mapping.
	 */
	private static final float FOVY = 45f;
	private static final float Z_NEAR = 0.02f;
	private static final float Z_FAR = 100f;

	/**
	 * A posted runnable with its due time on the uptime clock.
	 */
	private static final class Task {
		final Runnable runnable;
		final long time;

		Task(Runnable runnable, long time) {
			this.runnable = runnable;
			this.time = time;
		}
	}

	/**
	 * Held for each whole renderer callback, which includes the GL-side tasks. It is reentrant, so
	 * a task on the GL thread may lock it again.
	 */
	private final ReentrantLock mRenderLock = new ReentrantLock();
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	private final TextureManager mTextureManager;
	private final GLCanvas mGLCanvas;
	private final GLView mRootView;
	private final GLToast mToast;
	/** GL-side queue, in time order, and in post order for equal times. */
	private final ArrayList<Task> mTasks = new ArrayList<Task>();
	private final ArrayList<GLIdleListener> mIdleListeners = new ArrayList<GLIdleListener>();
	/**
	 * Set by every immediate render request and cleared at the start of a frame. If it is still
	 * true at the end of a frame, something during that frame asked for another, so the idle
	 * listeners wait.
	 */
	private volatile boolean mRenderRequested;
	private boolean mSurfaceReady;
	private boolean mSizeChanged;
	/** The view that took the current gesture's down event (UI thread). */
	private GLView mTouchTarget;
	/**
	 * Posted on the UI handler for delayed requests, so that a frame is asked for once the delay
	 * has passed.
	 */
	private final Runnable mRequestRender = new Runnable() {
		@Override
		public void run() {
			requestRenderDelay(0);
		}
	};

	public GLMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextureManager = new TextureManager(this);
		mGLCanvas = new GLCanvas(mTextureManager);
		// Flags 7 include FLAG_FOCUSABLE.
		mRootView = new GLView(this, 7);
		mToast = new GLToast(this);
		setRenderer(this);
		// Frames are drawn only when requestRender is called, never continuously; every redraw
		// goes through requestRenderDelay.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	// ---- GLContext

	@Override
	public void postRunnable(Runnable r, long delayMs) {
		// Negative delays count as zero.
		long time = SystemClock.uptimeMillis() + Math.max(0, delayMs);
		synchronized (mTasks) {
			// Scans back from the end past tasks due later, so the new task lands after every task
			// with the same or an earlier time. Example: with times [10, 20, 20, 30], a new 20
			// goes after both 20s and before the 30.
			int i = mTasks.size();
			while (i > 0 && mTasks.get(i - 1).time > time) {
				i--;
			}
			mTasks.add(i, new Task(r, time));
		}
		// Asks for the frame that will run the task once it is due.
		requestRenderDelay(delayMs);
	}

	@Override
	public void postUIThreadRunnable(Runnable r, long delayMs) {
		mUIHandler.postDelayed(r, delayMs);
	}

	@Override
	public Context uiContext() {
		return getContext();
	}

	@Override
	public GLCanvas glCanvas() {
		return mGLCanvas;
	}

	@Override
	public GLView glRootView() {
		return mRootView;
	}

	@Override
	public TextureManager getTextureManager() {
		return mTextureManager;
	}

	@Override
	public void addIdleListener(GLIdleListener listener) {
		synchronized (mIdleListeners) {
			mIdleListeners.add(listener);
		}
		// A frame is needed because listeners run only at the end of one.
		requestRenderDelay(0);
	}

	@Override
	public void lockRenderThread() {
		mRenderLock.lock();
	}

	@Override
	public void unlockRenderThread() {
		mRenderLock.unlock();
	}

	@Override
	public void requestRenderDelay(long ms) {
		// Positive delays go through the UI handler and come back here with 0; only the immediate
		// branch sets mRenderRequested.
		if (ms > 0) {
			mUIHandler.postDelayed(mRequestRender, ms);
		} else {
			mRenderRequested = true;
			requestRender();
		}
	}

	@Override
	public GLToast getToast() {
		return mToast;
	}

	// ---- Renderer (GL thread)

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mRenderLock.lock();
		try {
			// A new EGL context has none of the old texture names, so every uploaded texture is
			// marked to load again.
			mTextureManager.onContextLost();
			// With no depth test, overlap is decided by draw order alone, parents before children.
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glDisable(GL10.GL_DITHER);
			gl.glEnable(GL10.GL_BLEND);
			// A source factor of ONE expects premultiplied colours, which GLCanvas supplies.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			gl.glClearColor(0, 0, 0, 1);
		} finally {
			mRenderLock.unlock();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mRenderLock.lock();
		try {
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// The aspect ratio is guarded against a zero height. The near and far planes must
			// enclose every depth that is drawn, including GLCanvas.PIXEL_PLANE_Z at -0.3.
			GLU.gluPerspective(gl, FOVY, (float) width / Math.max(1, height), Z_NEAR, Z_FAR);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			mGLCanvas.setSurfaceSize(width, height);
			// Layout waits for this flag, since the surface size is unknown before it.
			// mSizeChanged makes the next frame place every top-level view again.
			mSurfaceReady = true;
			mSizeChanged = true;
		} finally {
			mRenderLock.unlock();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl10) {
		// GLCanvas and TextureManager make GL11 calls, so the handle is cast once per frame.
		GL11 gl = (GL11) gl10;
		mRenderLock.lock();
		try {
			// Cleared first, so that only requests made during this frame hold back the idle
			// listeners.
			mRenderRequested = false;
			mGLCanvas.setGL(gl);
			// Order matters here. The GL handle is set before textures upload or tasks run, and
			// tasks run before layout, so views that a task adds are placed and drawn in this same
			// frame.
			mTextureManager.beginFrame(gl);
			runTasks();
			if (mSurfaceReady) {
				mRootView.layoutRoot(mSizeChanged, mGLCanvas.getSurfaceWidth(),
						mGLCanvas.getSurfaceHeight());
				mSizeChanged = false;
			}
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			// Each frame starts from the identity modelview; GLView.render loads the identity
			// again for each view.
			gl.glLoadIdentity();
			mRootView.render(mGLCanvas, 0, 0);
			if (!mRenderRequested) {
				runIdleListeners();
			}
		} finally {
			mRenderLock.unlock();
		}
	}

	private void runTasks() {
		long now = SystemClock.uptimeMillis();
		// Due tasks are moved out under the lock and run after it is released, so a task may post
		// more tasks. Those get a time at or after now and wait for a later frame.
		ArrayList<Task> due = new ArrayList<Task>();
		synchronized (mTasks) {
			while (!mTasks.isEmpty() && mTasks.get(0).time <= now) {
				due.add(mTasks.remove(0));
			}
		}
		for (Task task : due) {
			task.runnable.run();
		}
	}

	private void runIdleListeners() {
		GLIdleListener[] listeners;
		synchronized (mIdleListeners) {
			// A snapshot, so a listener may add listeners while it is being called.
			listeners = mIdleListeners.toArray(new GLIdleListener[0]);
		}
		for (GLIdleListener l : listeners) {
			if (!l.onGLIdle(this, mGLCanvas)) {
				synchronized (mIdleListeners) {
					// Removes the first entry equal to l, so a listener that was added twice stays
					// registered once.
					mIdleListeners.remove(l);
				}
			}
		}
	}

	// ---- input (UI thread)

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// The down event alone chooses the target, by hit-testing the tree. Later events of the
		// gesture go to that target even outside its bounds, and to no view if none consumed the
		// down.
		if (action == MotionEvent.ACTION_DOWN) {
			mTouchTarget = mRootView.dispatchTouch(event, 0, 0);
			return true;
		}
		GLView target = mTouchTarget;
		// Cleared on up or cancel after the local copy is taken, so the last event still reaches
		// the target.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouchTarget = null;
		}
		if (target != null) {
			target.onTouchEvent(event);
		}
		// Always true, because Android sends the rest of a gesture only to a view that consumed
		// its down event.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys that no GL view handles fall through to GLSurfaceView's default handling.
		return mRootView.dispatchKey(event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mRootView.dispatchKey(event) || super.onKeyUp(keyCode, event);
	}
}
