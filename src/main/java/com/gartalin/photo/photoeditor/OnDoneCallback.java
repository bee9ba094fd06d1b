/*
 * FilterStack calls it after setPhotoSource, undo and redo, even when nothing changed.
 */
package com.gartalin.photo.photoeditor;

/**
 * Told on the UI thread when an asynchronous editor step has finished.
 */
public interface OnDoneCallback {
    void onDone();
}
