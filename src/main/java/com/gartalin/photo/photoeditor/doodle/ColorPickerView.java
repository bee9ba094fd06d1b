/*
 * Touch color picker whose top half shows a horizontal hue gradient and bottom half a
 * white-to-black gray gradient. A touch chooses the gradient by which half it lands in and
 * interpolates a color from its horizontal fraction, storing it in mCenterPaint. Lifting the
 * finger reports that color to the listener, and a small ring marks the last touch point.
 */
package com.gartalin.photo.photoeditor.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener mListener;

    ColorPickerView(Context c) {
        super(c);
        init(c, null, Color.BLACK);
    };

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, Color.BLACK);
    };

    /**
     * Also seeds the selected color, which getCenterColor returns until the next touch.
     */
    public void setListener(OnColorChangedListener l, int initColor) {
        mListener = l;
        mCenterPaint.setColor(initColor);
    }

    public void setListener(OnColorChangedListener l) {
        mListener = l;
    }

    public void init(Context context, OnColorChangedListener l, int initColor) {
        mListener = l;

        mColors = new int[] {
        0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
                0xFFFFFF00, 0xFFFF0000
        };

        mGrays = new int[] {
        0xFFFFFFFF, 0xFFCCCCCC, 0xFF999999, 0xFF666666, 0xFF333333, 0xFF000000
        };

        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPaint.setColor(initColor);
        mCenterPaint.setStrokeWidth(5);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setColor(0xFFFFFFFF);
    }

    private int[] mColors;
    private int[] mGrays;
    private Paint mPaint;
    private Paint mGrayPaint;
    private Paint mCenterPaint;
    private Paint mCirclePaint;
    private float mX;
    private float mY;

    @Override
    protected void onDraw(Canvas canvas) {
        // The gradient paints are built once, on first draw, using the width at that moment; later
        // size changes don't rebuild them.
        if (mPaint == null) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Shader s = new LinearGradient(0, 0, getWidth(), 0,
                    mColors, null,
                    Shader.TileMode.CLAMP);
            mPaint.setShader(s);

            mGrayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Shader s2 = new LinearGradient(0, 0, getWidth(), 0,
                    mGrays, null,
                    Shader.TileMode.CLAMP);
            mGrayPaint.setShader(s2);
        }

        RectF topRectF = new RectF(0, 0, getWidth(), getHeight());
        // The hue paint fills the whole view, then the gray paint overdraws the lower half,
        // starting at the integer half of the height.
        canvas.drawRect(topRectF, mPaint);
        RectF rectF = new RectF(0, getHeight() / 2, getWidth(), getHeight());
        canvas.drawRect(rectF, mGrayPaint);
        // mX starts at 0, so the ring appears only after a touch; a touch at exactly x = 0 also
        // hides it.
        if (mX != 0) {
            canvas.drawCircle(mX, mY, 8, mCirclePaint);
        }
    }

    /**
     * Blends one channel from s toward d; e.g. s = 0, d = 255, p = 0.5 gives 0 + round(127.5) =
     * 128.
     */
    private int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

    private int interpColor(final int colors[], float unit) {
        int color;

        if (unit <= 0) {
            color = colors[0];
        } else if (unit >= 1) {
            color = colors[colors.length - 1];
        } else {
            // Maps unit to a position along the stops; e.g. 7 hue stops and unit 0.25 give p =
            // 1.5, so i = 1 and stops 1 and 2 are blended at fraction 0.5. Since unit is below 1
            // here, i + 1 stays in range.
            float p = unit * (colors.length - 1);
            int i = (int) p;

            p -= i;
            final int c0 = colors[i];
            final int c1 = colors[i + 1];
            final int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            final int r = ave(Color.red(c0), Color.red(c1), p);
            final int g = ave(Color.green(c0), Color.green(c1), p);
            final int b = ave(Color.blue(c0), Color.blue(c1), p);

            color = Color.argb(a, r, g, b);
        }

        return color;
    }

    public int getCenterColor() {
        return mCenterPaint.getColor();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mX = event.getX();
        mY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int color;
                // The same height halving as onDraw picks the gradient; x outside the view clamps
                // to the end stops in interpColor.
                color = interpColor(mY < getHeight() / 2 ? mColors : mGrays, mX / getWidth());
                mCenterPaint.setColor(color);
                invalidate();
                break;
            // The color is not recomputed on release; the listener gets the value from the last
            // down or move.
            case MotionEvent.ACTION_UP:
                if (mListener != null) {
                    mListener.colorChanged(mCenterPaint.getColor());
                }
                invalidate();
                break;
        }
        // Returning true keeps the rest of the gesture's move and up events coming to this view.
        return true;
    }

}
