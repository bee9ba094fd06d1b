/*
 * Two-band color swatch: the top half paints the pending color from mNewColorPaint, the bottom
 * half the current color from mCurColorPaint. The pending color's RGB and alpha are set
 * separately, each setter keeping the other part.
 */
package com.gartalin.photo.photoeditor.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ColorState extends View {

    Paint mCurColorPaint = new Paint();
    Paint mNewColorPaint = new Paint();
    Rect mCurRect;
    Rect mNewRect;

    public ColorState(Context context, AttributeSet attrs) {
        super(context, attrs);
        mNewColorPaint.setColor(0xDDFF1E00);
    }

    @Override
    public void draw(Canvas canvas) {
        // The band rectangles are sized once, from the view size at first draw.
        if (mCurRect == null) {
            int width = getWidth();
            int height = getHeight();
            mCurRect = new Rect(0, height / 2, width, height);
            mNewRect = new Rect(0, 0, width, height / 2);
        }
        super.draw(canvas);
        canvas.drawRect(mNewRect, mNewColorPaint);
        canvas.drawRect(mCurRect, mCurColorPaint);
    }

    public void refresh() { invalidate(); }

    /**
     * Keeps the existing alpha and takes only RGB from color, then redraws.
     */
    public void setColorPaint(int color) {
        int alpha = mNewColorPaint.getAlpha();
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        mNewColorPaint.setColor(Color.argb(alpha, red, green, blue));
        refresh();
    }

    /**
     * Does not invalidate; call refresh to show the change.
     */
    public void setCurColor(int color) {
        mCurColorPaint.setColor(color);
    }

    /**
     * Keeps RGB and replaces alpha (0-255); this int overload is separate from View's float
     * opacity setter.
     */
    public void setAlpha(int alpha) {
        int color = mNewColorPaint.getColor();
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        mNewColorPaint.setColor(Color.argb(alpha, red, green, blue));
        refresh();
    }

    /**
     * Returns the paint object itself, so changes to it alter the swatch's top band.
     */
    public Paint getPaint() {
        return mNewColorPaint;
    }
}
