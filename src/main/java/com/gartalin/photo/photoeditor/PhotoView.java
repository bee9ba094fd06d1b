/*
 * Holds one bitmap and draws it with bitmap filtering into the rectangle getPhotoBounds computes;
 * the doodle tool uses the same rectangle to map between view and photo coordinates. setPhoto only
 * stores the bitmap and schedules a redraw.
 */
package com.gartalin.photo.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the filtered photo centred and scaled to fit the view.
 */
public class PhotoView extends View {

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mPhoto;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhoto(Bitmap photo) {
        mPhoto = photo;
        invalidate();
    }

    public Bitmap getPhoto() {
        return mPhoto;
    }

    /**
     * Where the photo is drawn, in view pixels; empty when there is no photo.
     */
    public RectF getPhotoBounds() {
        // A new rectangle on every call, so callers may keep or change it.
        RectF bounds = new RectF();
        if (mPhoto != null) {
            Matrix matrix = new Matrix();
            // CENTER keeps the aspect ratio and centres the photo; a 2000x1000 photo in a
            // 1000x1000 view maps to 0,250 to 1000,750.
            matrix.setRectToRect(new RectF(0, 0, mPhoto.getWidth(), mPhoto.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            matrix.mapRect(bounds, new RectF(0, 0, mPhoto.getWidth(), mPhoto.getHeight()));
        }
        return bounds;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPhoto != null) {
            RectF bounds = getPhotoBounds();
            canvas.drawBitmap(mPhoto, null, bounds, mPaint);
        }
    }
}
