/*
 * Drives WorkThread from the test thread with requests that block on a latch and then record their
 * names. The tests check that queued work runs in order, and that isDuplicateWorking reports both
 * the running and the queued request through Match4Req.matches. They also check that exit discards
 * a request that has not started.
 */
package com.gartalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WorkThreadTest {

	/**
	 * Names in the order execute finished. It is guarded by its own monitor because execute runs
	 * on the worker thread while the test thread waits on it.
	 */
	private final List<String> mRan = new ArrayList<String>();

	private class Req implements WorkReq, Match4Req {
		final String mName;
		final CountDownLatch mGate;

		Req(String name, CountDownLatch gate) {
			mName = name;
			mGate = gate;
		}

		@Override
		public void execute() {
			try {
				// The gate keeps "first" running so "second" stays queued behind it. The 5 s
				// timeout bounds a test whose countDown never comes, and the name is recorded
				// either way.
				mGate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			synchronized (mRan) {
				mRan.add(mName);
				// Wakes waitFor so it can recheck the count.
				mRan.notifyAll();
			}
		}

		@Override
		public void cancel() {
		}

		@Override
		public boolean matches(WorkReq req) {
			// Matches by name only, so a probe built with a null gate counts as a duplicate of the
			// real request.
			return req instanceof Req && ((Req) req).mName.equals(mName);
		}
	}

	/**
	 * Waits up to 5 s of wall time, in 100 ms slices, until count names are recorded. On timeout
	 * it returns silently and leaves the following assertion to fail.
	 */
	private void waitFor(int count) throws InterruptedException {
		synchronized (mRan) {
			long end = System.currentTimeMillis() + 5000;
			while (mRan.size() < count && System.currentTimeMillis() < end) {
				mRan.wait(100);
			}
		}
	}

	@Test
	public void runsInOrderAndMatchesQueuedAndRunningWork() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		WorkThread thread = new WorkThread();
		thread.start();
		thread.addReq(new Req("first", gate));
		thread.addReq(new Req("second", new CountDownLatch(0)));
		assertTrue(thread.isDuplicateWorking(new Req("first", null)));
		assertTrue(thread.isDuplicateWorking(new Req("second", null)));
		gate.countDown();
		waitFor(2);
		assertEquals(List.of("first", "second"), mRan);
		// Polls isDuplicateWorking for up to 100 × 10 ms = 1 s after execute has returned, so the
		// assert does not race the worker's bookkeeping.
		for (int i = 0; i < 100 && thread.isDuplicateWorking(new Req("second", null)); i++) {
			Thread.sleep(10);
		}
		assertFalse(thread.isDuplicateWorking(new Req("second", null)));
		thread.exit();
	}

	@Test
	public void exitDropsQueuedWork() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		WorkThread thread = new WorkThread();
		thread.start();
		thread.addReq(new Req("running", gate));
		thread.addReq(new Req("queued", new CountDownLatch(0)));
		// Waits for a timed wait, which the running request's gate.await gives, so "queued" has
		// not started when exit is called.
		while (thread.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		thread.exit();
		gate.countDown();
		thread.join(5000);
		assertFalse(thread.isAlive());
		// The gate opened only after exit, so "queued" must never have run.
		assertEquals(List.of("running"), mRan);
	}
}
