/*
 * Producers add requests under the object lock and notify. The thread waits while the queue is
 * empty, takes the first request, and runs it outside the lock, so adding and duplicate checks do
 * not wait on the work. A throwing request is logged and the loop goes on.
 */
package com.gartalin.util;

import java.util.LinkedList;

/**
 * Runs queued requests one at a time, in the order they were added, on its own daemon thread.
 */
public class WorkThread extends Thread {

	private static final String TAG = "WorkThread";

	private final LinkedList<WorkReq> mQueue = new LinkedList<WorkReq>();
	private WorkReq mWorking;
	private boolean mExit = false;

	public WorkThread() {
		super(TAG);
		setDaemon(true);
	}

	public synchronized void addReq(WorkReq req) {
		mQueue.add(req);
		notifyAll();
	}

	/** True when a request that matches req is queued or running. */
	public synchronized boolean isDuplicateWorking(WorkReq req) {
		if (matches(mWorking, req)) {
			return true;
		}
		for (WorkReq q : mQueue) {
			if (matches(q, req)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(WorkReq q, WorkReq req) {
		return q instanceof Match4Req && ((Match4Req) q).matches(req);
	}

	/** Drops the queued requests and ends the thread once the running one returns. */
	public synchronized void exit() {
		// Queued requests are dropped without cancel being called on them; an interrupt while
		// waiting also ends the thread.
		mExit = true;
		mQueue.clear();
		notifyAll();
	}

	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				// Cleared here, once the last request has returned, so duplicate checks stop
				// matching it.
				mWorking = null;
				while (!mExit && mQueue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (mExit) {
					return;
				}
				mWorking = mQueue.removeFirst();
			}
			try {
				mWorking.execute();
			} catch (Throwable e) {
				Log.d(TAG, "request failed: " + e);
			}
		}
	}
}
