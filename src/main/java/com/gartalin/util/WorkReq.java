/*
 * WorkThread calls execute on its own thread, outside its lock; WorkThread itself never calls
 * cancel.
 */
package com.gartalin.util;

/**
 * A piece of blocking work that WorkThread runs off the UI and GL threads.
 */
public interface WorkReq {

	void execute();

	void cancel();
}
