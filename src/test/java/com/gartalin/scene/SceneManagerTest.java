/*
 * Tests SceneManager's stack of scenes inside a plain activity. Scenes A and B write each
 * lifecycle call into the shared sLog, which setUp clears, so the tests can compare the exact
 * order of create, resume, pause, destroy and result. A sets result 5 with action r when
 * destroyed, and B refuses to be restored, which fixes where saving stops.
 */
package com.gartalin.scene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLMainView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest {
	/**
	 * Static so scenes made by the manager by class can write to it; each test starts from a
	 * cleared list.
	 */
	static final ArrayList<String> sLog = new ArrayList<String>();

	public static class A extends Scene {
		@Override
		protected void onCreate(GLContext glContext, Bundle data, Bundle storedState) {
			sLog.add(name() + ".create");
		}

		@Override
		protected void onResume() {
			sLog.add(name() + ".resume");
		}

		@Override
		protected void onPause(boolean destroy) {
			sLog.add(name() + ".pause(" + destroy + ")");
		}

		@Override
		protected void onDestroy() {
			sLog.add(name() + ".destroy");
			// Setting the result while being destroyed still reaches the scene below when it was
			// started for a result.
			setSceneResult(5, new Intent("r"));
		}

		@Override
		protected void onSceneResult(int requestCode, int resultCode, Intent data) {
			sLog.add(name() + ".result(" + requestCode + "," + resultCode + "," + data.getAction() + ")");
		}

		String name() {
			return getClass().getSimpleName();
		}
	}

	public static class B extends A {
		@Override
		public boolean supportRestore() {
			return false;
		}
	}

	private Activity mActivity;
	private GLMainView mGlView;
	private SceneManager mManager;

	@Before
	public void setUp() {
		sLog.clear();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mGlView = new GLMainView(mActivity, null);
		mManager = new SceneManager(mActivity, mGlView);
	}

	@Test
	public void startPausesTheTopAndResumesTheNewOne() {
		Bundle data = new Bundle();
		// A is created but not resumed until the manager itself is resumed.
		mManager.startScene(A.class, null);
		assertEquals("[A.create]", sLog.toString());
		mManager.resume();
		mManager.startScene(B.class, data);
		// The old top is paused with false, as it stays on the stack, before the new scene is
		// created.
		assertEquals("[A.create, A.resume, A.pause(false), B.create, B.resume]", sLog.toString());
		assertSame(data, mManager.getTopScene().getData());
		assertEquals(2, mManager.getStateCount());
	}

	@Test
	public void resultGoesToTheSceneBelowAfterDestroy() {
		mManager.startScene(A.class, null);
		mManager.resume();
		mManager.startSceneForResult(B.class, 0, null);
		Scene b = mManager.getTopScene();
		sLog.clear();
		mManager.finishScene(b);
		// The second finish of the same scene logs nothing, so each scene is finished at most
		// once.
		mManager.finishScene(b);
		// The result is delivered after B is destroyed and before A resumes.
		assertEquals("[B.pause(true), B.destroy, A.result(0,5,r), A.resume]", sLog.toString());
		// a plain start delivers no result
		mManager.startScene(B.class, null);
		sLog.clear();
		mManager.finishScene(mManager.getTopScene());
		// B was started without a request code, so A gets no result this time.
		assertEquals("[B.pause(true), B.destroy, A.resume]", sLog.toString());
	}

	@Test
	public void backAndUpFinishTheTopAndTheLastFinishesTheActivity() {
		mManager.startScene(A.class, null);
		mManager.startScene(B.class, null);
		mManager.onBackPressed();
		assertTrue(mManager.getTopScene() instanceof A);
		// Up is handled, finishes A as the last scene and so finishes the activity.
		assertTrue(mManager.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(0, mManager.getStateCount());
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void saveStopsAtTheFirstSceneThatCannotBeRestored() {
		Bundle data = new Bundle();
		data.putString("k", "v");
		mManager.startScene(A.class, data);
		mManager.startSceneForResult(B.class, 3, null);
		mManager.startScene(A.class, null);
		Bundle state = new Bundle();
		// The stack here is A with data, B, then A again.
		mManager.saveToState(state);

		sLog.clear();
		SceneManager restored = new SceneManager(mActivity, mGlView);
		restored.restoreFromState(state);
		// Restoring stops at B, which refuses restore, so only the bottom A comes back, with its
		// data.
		assertEquals("[A.create]", sLog.toString());
		assertEquals("v", restored.getTopScene().getData().getString("k"));
		restored.resume();
		// Restored scenes are only resumed when the manager is resumed.
		assertEquals("[A.create, A.resume]", sLog.toString());
	}

	@Test
	public void aStartOffTheUiThreadIsPostedThere() throws Exception {
		Thread t = new Thread(() -> mManager.startScene(A.class, null));
		t.start();
		t.join();
		// A start from another thread is posted to the main looper, so nothing is on the stack
		// until that looper runs.
		assertEquals(0, mManager.getStateCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, mManager.getStateCount());
	}
}
