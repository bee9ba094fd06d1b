/*
 * Abstract base for drawable, Parcelable doodle items; subclasses supply drawing, hit testing
 * against points and rectangles, moving, handle drawing and per-slot colors. storeData and
 * switchData exchange DoodleData snapshots, which ChangeCommand relies on for its undo record.
 */
package com.gartalin.photo.photoeditor.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcelable;

public abstract class DoodleObject implements Parcelable {

    /**
     * Values a subclass returns from getDoodleType.
     */
    public static final int TYPE_BALLOON = 1;
    public static final int TYPE_TITLE = 2;
    public static final int TYPE_STICKER = 3;
    public static final int TYPE_PATH = 4;

    /**
     * Slot indexes passed as the type argument of setColor and getColor.
     */
    public static final int TEXT_COLOR = 0;
    public static final int FILL_COLOR = 1;
    public static final int SECOND_FILL_COLOR = 2;
    public static final int OUTLINE_COLOR = 3;
    public static final int SECOND_OUTLINE_COLOR = 4;
    public static final int LINE_COLOR = 5;

    public abstract void setData(DoodleData data);

    public abstract void resetStatus();

    public abstract void finalizeSupply(int canvasW, int canvasH, int viewW, int viewH);

    public abstract void initSupply(int canvasW, int canvasH, int viewW, int viewH);

    public abstract int getDoodleType();

    /**
     * ChangeCommand calls this when created or updated and keeps the result as its snapshot.
     */
    public abstract DoodleData storeData();

    public abstract void switchData(DoodleData data);

    public abstract void setColor(int color, int type);

    public abstract int getColor(int type);

    public abstract void draw(Canvas canvas, Paint paint);

    public abstract void actionMove(DoodleView view, float x, float y);

    public abstract boolean contains(float x, float y);

    public abstract boolean isInHandleArea(DoodleView view, float x, float y);

    public abstract boolean intersect(RectF rect);

    public abstract void drawHandleBitmap(DoodleView view, Canvas canvas, Paint paint);
}
