/*
 * Strokes one cubic curve across the middle of the view with a shared paint; the two setters
 * change that paint and invalidate, so the next onDraw rebuilds the curve at the current size and
 * shows the change.
 */
package com.gartalin.photo.photoeditor.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preview of the brush: one S-shaped stroke in the chosen colour and width.
 */
public class CurveView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public CurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.BLACK);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(int width) {
        mPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        mPath.reset();
        mPath.moveTo(w * 0.1f, h / 2f);
        // Both control points sit on the top and bottom edges, which gives the S: in a 200x100
        // view it runs from (20,50) via (70,0) and (130,100) to (180,50).
        mPath.cubicTo(w * 0.35f, 0, w * 0.65f, h, w * 0.9f, h / 2f);
        canvas.drawPath(mPath, mPaint);
    }
}
