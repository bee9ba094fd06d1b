package com.gartalin.opengl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GLMainViewTest {
	private GLMainView mView;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mView = new GLMainView(activity, null);
		activity.setContentView(mView);
	}

	@Test
	public void smoke() {
		final ArrayList<String> log = new ArrayList<String>();
		mView.postRunnable(() -> log.add("a"), 0);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals("[a]", log.toString());
		System.out.println("size " + mView.glCanvas().getSurfaceWidth() + "x" + mView.glCanvas().getSurfaceHeight() + " view " + mView.getWidth());
	}
}
