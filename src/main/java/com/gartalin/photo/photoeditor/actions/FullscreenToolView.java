/*
 * Base view that stores, for its subclasses, where the photo is shown and its pixel size.
 * displayBounds copies the values passed in, so later changes to the caller's rectangle do not
 * reach it. Until setPhotoBounds runs, the bounds are empty and both sizes are 0.
 */
package com.gartalin.photo.photoeditor.actions;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A tool view laid over the whole photo view. It knows where the photo is shown (displayBounds,
 * in view pixels) and the photo's own size; setPhotoBounds must be called before layout.
 */
public class FullscreenToolView extends View {

    protected RectF displayBounds = new RectF();
    private float mPhotoWidth;
    private float mPhotoHeight;

    public FullscreenToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhotoBounds(RectF bounds, float photoWidth, float photoHeight) {
        displayBounds.set(bounds);
        mPhotoWidth = photoWidth;
        mPhotoHeight = photoHeight;
    }

    protected float getPhotoWidth() {
        return mPhotoWidth;
    }

    protected float getPhotoHeight() {
        return mPhotoHeight;
    }
}
