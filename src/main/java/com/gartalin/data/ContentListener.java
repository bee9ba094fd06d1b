/*
 * Callback a media set fires after its device's provider data changes.
 */
package com.gartalin.data;

/**
 * Told when the data behind a media set has changed. It may be called on any thread.
 */
public interface ContentListener {
	public void onContentDirty();
}
