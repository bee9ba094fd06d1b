/*
 * FilterStack.getOutputBitmap hands back its current output through this.
 */
package com.gartalin.photo.photoeditor;

import android.graphics.Bitmap;

/**
 * Told on the UI thread with the bitmap an asynchronous editor step produced.
 */
public interface OnDoneBitmapCallback {
    void onDone(Bitmap bitmap);
}
