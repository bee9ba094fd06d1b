/*
 * Represents one freehand stroke as a movable doodle. The path is stored in local coordinates
 * whose origin is the top-left of its bounding box, and mX0/mY0 hold where that origin sits on the
 * view. Drawing, hit tests and the dashed outline all add or subtract this offset. Only the
 * points, color, width and relative placement are serialized: finalizeSupply turns the offset and
 * size into fractions of the view, and initSupply rebuilds and rescales the path from them.
 */
package com.gartalin.photo.photoeditor.doodle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;

import java.io.Serializable;
import java.util.Vector;

public class PathObject extends DoodleObject implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String TAG = "PathObject";
    /**
     * Minimum bounds extent in pixels; a thinner box is widened by half of it (integer 10) on each
     * side so a straight stroke can still be hit.
     */
    private static final int PATH_TOLERANCE = 20;
    private int mColor = Color.BLACK;
    private float mWidth = 10;
    private transient Path mPath;
    /**
     * Flat list of alternating x and y values, the only path geometry kept across serialization.
     */
    private Vector<Float> mPoints;
    private transient float mX0, mY0;
    private transient Matrix mMatrix;
    /**
     * Offset and size as fractions of the view, written by finalizeSupply and read by initSupply.
     */
    private double mRelX0, mRelY0, mRelWidth, mRelHeight;
    private transient RectF mBounds;
 
    private static final int STATUS_NULL = 0;
    private static final int STATUS_MOVE = 1;
    protected int mStatus = STATUS_NULL;
    
    public class PathData extends DoodleData {
    };

    /**
     * Expects points to hold at least one x,y pair; its last pair replaces the path's last point.
     * The path is then shifted so its bounds start at (0,0), and that shift becomes mX0/mY0.
     */
    public PathObject(Path path, Vector<Float> points, int color, float widthF) {
        mPoints = new Vector<Float>(points);
        mPath = new Path(path);
        mPath.setLastPoint(points.elementAt(points.size() - 2), points.lastElement());
        mMatrix = new Matrix();
        mColor = color;
        mWidth = widthF;
        
        // Calculate the bounding box of this path.
        mBounds = new RectF();
        mPath.computeBounds(mBounds, false);
        mPath.offset(-mBounds.left, -mBounds.top);
        mX0 = mBounds.left;
        mY0 = mBounds.top;
        mBounds.offsetTo(0f, 0f);
        
        // Padding runs after the move to the origin, so a padded box can start at -10. Example: a
        // horizontal stroke has height 0 and ends with top -10, bottom 10.
        if (mBounds.width() < PATH_TOLERANCE) {
            mBounds.set(mBounds.left - PATH_TOLERANCE / 2, mBounds.top,
                    mBounds.right + PATH_TOLERANCE / 2, mBounds.bottom);
        }
        if (mBounds.height() < PATH_TOLERANCE) {
            mBounds.set(mBounds.left, mBounds.top - PATH_TOLERANCE / 2,
                    mBounds.right, mBounds.bottom + PATH_TOLERANCE / 2);
        }
    }

    /**
     * Each stored point becomes a quadratic control point, and each segment ends midway to the
     * next point. Example: (0,0),(10,0),(20,10) give moveTo(0,0), quadTo(0,0,5,0),
     * quadTo(10,0,15,5), lineTo(20,10).
     */
    @Override
    public void initSupply(int canvasW, int canvasH, int viewW, int viewH) {
        mPath = new Path();
        mMatrix = new Matrix();
        int pointNum = mPoints.size(); 
        float x0 = mPoints.get(0);  // Assumes the path has at least one point.
        float y0 = mPoints.get(1);
        float xc = x0;
        float yc = y0;
        mPath.moveTo(x0, y0);
        for(int i = 2; i < pointNum; i += 2) {
            x0 = mPoints.get(i);
            y0 = mPoints.get(i + 1);
            mPath.quadTo(xc, yc, (x0 + xc) / 2, (y0 + yc) / 2);
            xc = x0;
            yc = y0;
        }
        mPath.lineTo(xc, yc);
        
        // Calculate the bounding box of this path.
        mBounds = new RectF();
        mPath.computeBounds(mBounds, false);
        mPath.offset(-mBounds.left, -mBounds.top);
        mBounds.offsetTo(0f, 0f);
        
        if (mBounds.width() < PATH_TOLERANCE) {
            mBounds.set(mBounds.left - PATH_TOLERANCE / 2, mBounds.top,
                    mBounds.right + PATH_TOLERANCE / 2, mBounds.bottom);
        }
        if (mBounds.height() < PATH_TOLERANCE) {
            mBounds.set(mBounds.left, mBounds.top - PATH_TOLERANCE / 2,
                    mBounds.right, mBounds.bottom + PATH_TOLERANCE / 2);
        }

        // Scale the path.
        float x0v = (canvasW - viewW) / 2.0f;
        float y0v = (canvasH - viewH) / 2.0f;
        // x0v/y0v is the view's margin when centered in the canvas. Example: canvas 1000, view 800
        // and mRelX0 0.25 give x0v 100 and mX0 300.
        mX0 = (float)(x0v + mRelX0 * viewW);
        mY0 = (float)(y0v + mRelY0 * viewH);
        float widthV = (float)(mRelWidth * viewW);
        float heightV = (float)(mRelHeight * viewH);
        // Scales about the origin so the padded bounds take the stored relative size; mapRect
        // keeps mBounds matching the scaled path. A relative size of 0, the value before any
        // finalizeSupply, collapses the path.
        mMatrix.setScale(widthV / mBounds.width(), heightV / mBounds.height(), 0, 0);
        mPath.transform(mMatrix);
        mMatrix.mapRect(mBounds);
    }

    /**
     * Inverse of initSupply's placement: mX0 300 with canvas 1000 and view 800 stores 0.25. The
     * size comes from the padded bounds, so a round trip gives the same box.
     */
    @Override
    public void finalizeSupply(int canvasW, int canvasH, int viewW, int viewH) {
        float x0v = (canvasW - viewW) / 2.0f;
        float y0v = (canvasH - viewH) / 2.0f;
        mRelX0 = (mX0 - x0v) / viewW;
        mRelY0 = (mY0 - y0v) / viewH;
        mRelWidth = mBounds.width() / viewW;
        mRelHeight = mBounds.height() / viewH;
    }

    /**
     * Moves only the offset, whatever mStatus holds.
     */
    @Override
    public void actionMove(DoodleView v, float dx, float dy) {
        mX0 += dx;
        mY0 += dy;
    }

    /**
     * Tests the point in local coordinates and records the move or null status as a side effect.
     */
    @Override
    public boolean contains(float x, float y) {
        boolean contains;
        if (mBounds.contains(x - mX0, y - mY0)) {
            contains = true;
            mStatus = STATUS_MOVE;
        } else {
            contains = false;
            mStatus = STATUS_NULL;
        }
        return contains;
    }

    @Override
    public boolean intersect(RectF rF) {
        boolean intersect;
        RectF transformedR = new RectF(rF.left - mX0, rF.top - mY0, rF.right - mX0, rF.bottom - mY0);
        if (RectF.intersects(mBounds, transformedR)) {
            intersect = true;
            mStatus = STATUS_MOVE;
        } else {
            intersect = false;
            mStatus = STATUS_NULL;
        }
        return intersect;
    }

    /**
     * Changes color, style and width on the shared paint; the translation is undone so objects
     * drawn later are not shifted.
     */
    @Override
    public void draw(Canvas c, Paint p) {
        p.setColor(mColor);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(mWidth);
        c.translate(mX0, mY0);
        c.drawPath(mPath, p);
        c.translate(-mX0, -mY0);
    }

    @Override
    public void drawHandleBitmap(DoodleView v, Canvas c, Paint p) {        
        DashPathEffect dp = new DashPathEffect(new float[] {5, 5, 5, 5}, 1);
        p.setPathEffect(dp);
        p.setColor(Color.GRAY);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);
        c.translate(mX0, mY0);
        c.drawRect(mBounds, p);
        c.translate(-mX0, -mY0);
        // Clears the dash so later drawing with the same paint is solid.
        p.setPathEffect(null);
    }

    /**
     * Paths have no resize handle, so they can only be moved.
     */
    @Override
    public boolean isInHandleArea(DoodleView v, float x, float y) {
        return false;
    }

    @Override
    public int getDoodleType() {
        return TYPE_PATH;
    }

    @Override
    public void resetStatus() {
        mStatus = STATUS_NULL;
    }

    /**
     * Restores only the offset; shape and size are not part of the stored data.
     */
    @Override
    public void setData(DoodleData data) {
        PathData pData = (PathData)data;
        mX0 = pData.mX0;
        mY0 = pData.mY0;
    }

    @Override
    public DoodleData storeData() {
        PathData pData = new PathData();
        pData.mX0 = mX0;
        pData.mY0 = mY0;
        return pData;
    }

    /**
     * Exchanges offsets with data, so two calls with the same object restore both sides.
     */
    @Override
    public void switchData(DoodleData data) {
        PathData pData = (PathData)data;
        float tmpx0 = pData.mX0;
        float tmpy0 = pData.mY0;
        pData.mX0 = mX0;
        pData.mY0 = mY0;
        mX0 = tmpx0;
        mY0 = tmpy0;
    }

    @Override
    public int getColor(int type) {
            return mColor;
    }

    @Override
    public void setColor(int color, int type) {
        mColor = color;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        mWidth = width;
    }
    
    // ----- Parcelable Interface ------------------------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
