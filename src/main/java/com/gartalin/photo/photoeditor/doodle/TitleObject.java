/*
 * Keeps a text title on the doodle canvas as a glyph outline path inside a box given by its
 * top-left corner (mX0, mY0), width and height, drawn filled and then stroked in two colours.
 * Touch handling is a small state machine: contains or intersect arm a move, isInHandleArea arms
 * one of four corner scale modes, and actionMove applies each drag delta straight to the path with
 * a Matrix while adjusting the box. drawHandleBitmap draws the corner handle and also folds any
 * negative size left by a drag into the mirror flags. updateTitlePath rebuilds the path from the
 * text, box and flags, and runs after setData, switchData and initSupply. finalizeSupply and
 * initSupply convert the box to and from fractions of the shown image area, and the transient
 * drawing objects are created only by the constructor or initSupply.
 */
package com.gartalin.photo.photoeditor.doodle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;

import java.io.Serializable;

public class TitleObject extends DoodleObject implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = "TitleObject";
	/**
	 * Status 1 drags the whole title, 2 to 5 are the corner scale modes (STATUS_SCALE plus an
	 * addon of 0 to 3 from isInHandleArea) and 6 to 9 the rotate modes, so STATUS_SCALE and
	 * STATUS_ROTATE equal the first value of each group.
	 */
	private static final int STATUS_NULL = 0;
	private static final int STATUS_MOVE = 1;
	private static final int STATUS_SCALE_1ST = 2;
	private static final int STATUS_SCALE_2ND = 3;
	private static final int STATUS_SCALE_3RD = 4;
	private static final int STATUS_SCALE_4TH = 5;
	private static final int STATUS_ROTATE_1ST = 6;
	protected static final int STATUS_SCALE = 2;
	protected static final int STATUS_ROTATE = 6;
	protected static final int STATUS_ROTATE_2ND = 7;
	protected static final int STATUS_ROTATE_3RD = 8;
	private static final int STATUS_ROTATE_4TH = 9;
	
	/**
	 * Static, so every constructor call overwrites the text size that updateTitlePath uses for all
	 * instances.
	 */
	private static float INIT_TEXT_SIZE = 50;
	/**
	 * Box size in view pixels; a drag can leave either value negative until drawHandleBitmap folds
	 * the sign into a mirror flag.
	 */
	private float mWidth = 200, mHeight = 200;
	private transient float mX0 = 100, mY0 = 100;
	/**
	 * Pointer position stored when a handle is grabbed and advanced by rotate moves.
	 */
	private transient float mLastX,mLastY;
	private boolean mXUpset = false, mYUpset = false;
	private int mFillColor = Color.WHITE;
	private int mOutlineColor = Color.BLACK;
	private int mStatus = STATUS_NULL;
	private String mText;
	private transient Rect mRect;
	private transient RectF mRectF;
	private transient Path mPath;
	private transient Matrix mMatrix;
	/**
	 * Box as fractions of the shown area; unlike the transient mX0 and mY0 these survive
	 * serialization.
	 */
	private double mRelX0, mRelY0, mRelWidth, mRelHeight;

	/**
	 * Measures the text at initSize, so the box starts exactly the size of the glyph bounds.
	 */
	public TitleObject(String text, float x, float y, float initSize) {
		mText = text;
		mX0 = x;
		mY0 = y;
		INIT_TEXT_SIZE = initSize;
		mRect = new Rect();
		mRectF = new RectF();
		mPath = new Path();
		mMatrix = new Matrix();
		mPath.reset();
		Paint paint = new Paint();
		paint.setTextSize(INIT_TEXT_SIZE);
		paint.getTextBounds(mText, 0, mText.length(), mRect);
		// Putting the baseline at mY0 plus the bounds height places the top of the glyphs at about
		// mY0.
		paint.getTextPath(mText, 0, mText.length(), mX0, mY0 + mRect.height(), mPath);
		mRectF.set(mX0, mY0, mX0 + mRect.width(), mY0 + mRect.height());
		mWidth = mRect.width();
		mHeight = mRect.height();
	}
	
	
	public void updateTitlePath() {
		mPath.reset();
		Paint paint = new Paint();
		paint.setTextSize(INIT_TEXT_SIZE);
		paint.getTextBounds(mText, 0, mText.length(), mRect);
		paint.getTextPath(mText, 0, mText.length(), mX0, mY0 + mRect.height(), mPath);
		mRectF.set(mX0, mY0, mX0 + mWidth, mY0 + mHeight);
		
		float xOffset, yOffset, xScale, yScale;
		xOffset = yOffset = 0;
		// Ratio of the box to the unscaled glyph bounds, e.g. a 100-pixel box over 50-pixel text
		// gives 2.
		xScale = mWidth / mRect.width();
		yScale = mHeight / mRect.height();
		
		// A negative scale about mX0 mirrors the glyphs to the left of the box, so the offset
		// shifts them back: text spanning mX0 to mX0+50 with a 100-pixel box maps to mX0-100 to
		// mX0, then +100 moves it to mX0 to mX0+100.
		if (mXUpset) {
			xOffset = mWidth;
			xScale = -xScale;
		}
		if (mYUpset) {
			yOffset = mHeight;
			yScale = -yScale;
		}
		
		mMatrix.setScale(xScale, yScale, mX0, mY0);
		mPath.transform(mMatrix);
		mPath.offset(xOffset, yOffset);
	}
	
	@Override
	public void initSupply(int imgWidth, int imgHeight, int showWidth,
			int showHeight) {
		// Transient fields are null after Java deserialization, so they must be rebuilt here
		// before any drawing.
		mRect = new Rect();
		mRectF = new RectF();
		mPath = new Path();
		mMatrix = new Matrix();
		float xOffset, yOffset;
		// The shown area is centred in the image, e.g. image 1000 and shown 800 gives an offset of
		// 100.
		xOffset = (imgWidth - showWidth) / (float)2;
		yOffset = (imgHeight - showHeight) / (float)2;
		
		mX0 = (float) (xOffset + mRelX0 * showWidth);
		mY0 = (float) (yOffset + mRelY0 * showHeight);
		mWidth = (float) (mRelWidth * showWidth);
		mHeight = (float) (mRelHeight * showHeight);
		updateTitlePath();
	}

	@Override
	public void finalizeSupply(int imgWidth, int imgHeight, int showWidth,
			int showHeight) {
		float xOffset, yOffset;
		xOffset = (imgWidth - showWidth) / (float)2;
		yOffset = (imgHeight - showHeight) / (float)2;
		
		// With offset 100 and shown width 800, mX0 of 300 stores (300-100)/800 = 0.25.
		mRelX0 = (mX0 - xOffset) / showWidth;
		mRelY0 = (mY0 - yOffset) / showHeight;
		mRelWidth = mWidth / showWidth;
		mRelHeight = mHeight / showHeight;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		// The shared paint is left with stroke style, outline colour and width 2 after this call.
		paint.setColor(mFillColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(mPath, paint);

		paint.setColor(mOutlineColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		canvas.drawPath(mPath, paint);
	}

	@Override
	public void drawHandleBitmap(DoodleView doodleView,Canvas canvas, Paint paint) {
		float sx,sy;
		// Negative means the box centre lies left of the view centre (or above, for sy).
		sx = mX0 + mWidth/(float)2-doodleView.mWidth/2;
		sy = mY0 + mHeight/(float)2-doodleView.mHeight/2;
		if (sx < 0) {
			// Picks the larger x of the box whatever the sign of mWidth: mX0 100 with width -40
			// gives 100-20+20 = 100, the right edge of a box from 60 to 100.
			sx = mX0 + mWidth/(float)2 + Math.abs(mWidth/(float)2);
		} else {
			sx = mX0 + mWidth/(float)2 - Math.abs(mWidth/(float)2);
		}
		if (sy < 0) {
			sy = mY0 + mHeight/(float)2 + Math.abs(mHeight/(float)2);
		} else {
			sy = mY0 + mHeight/(float)2 - Math.abs(mHeight/(float)2);
		}
		// The rotate bitmap appears only for statuses 6 to 9.
		if(mStatus < STATUS_ROTATE || mStatus > STATUS_ROTATE_4TH)
			/* shows scale Bitmap as default */
			canvas.drawBitmap(HandleBitmap.getBmpScale(), sx
					- HandleBitmap.getBmpScale().getWidth() / 2, sy
					- HandleBitmap.getBmpScale().getHeight() / 2, paint);
		else
			canvas.drawBitmap(HandleBitmap.getBmpRotate(), sx
					- HandleBitmap.getBmpRotate().getWidth() / 2, sy
					- HandleBitmap.getBmpRotate().getHeight() / 2, paint);
		// Make text turn-over solution
		if (mWidth < 0) {
			// Example: mX0 100 and width -30 become mX0 70 and width 30 with the x flag toggled,
			// so updateTitlePath still draws the mirrored text.
			mX0 += mWidth;
			mWidth = -mWidth;
			mXUpset = !mXUpset;
		}
		if (mHeight < 0) {
			mY0 += mHeight;
			mHeight = -mHeight;
			mYUpset = !mYUpset;
		}
		mRectF.set(mX0, mY0, mX0 + mWidth, mY0 + mHeight);
	}

	@Override
	public boolean isInHandleArea(DoodleView doodleview,float x, float y) {
		RectF r = new RectF();
		float sx, sy;
		// addon 0 is the bottom-right corner, 1 top-right, 2 bottom-left and 3 top-left, giving
		// statuses 2 to 5.
		int addon = 0;
		sx = mX0 + mWidth/(float)2-doodleview.mWidth/2;
		sy = mY0 + mHeight/(float)2-doodleview.mHeight/2;
		// the handle sits on the corner facing away from the view centre
		if (sx < 0) {
			sx = mX0 + mWidth/(float)2 + Math.abs(mWidth/(float)2);
			if (sy < 0) {
				sy = mY0 + mHeight/(float)2 + Math.abs(mHeight/(float)2);
				addon = 0;
			} else {
				sy = mY0 + mHeight/(float)2 - Math.abs(mHeight/(float)2);
				addon = 1;
			}
		} else {
			sx = mX0 + mWidth/(float)2 - Math.abs(mWidth/(float)2);
			if (sy < 0) {
				sy = mY0 + mHeight/(float)2 + Math.abs(mHeight/(float)2);
				addon = 2;
			} else {
				sy = mY0 + mHeight/(float)2 - Math.abs(mHeight/(float)2);
				addon = 3;
			}
		}
		// The hit box is the size of the scale bitmap centred on the chosen corner.
		r.set(sx - HandleBitmap.getBmpScale().getWidth() / 2, sy
				- HandleBitmap.getBmpScale().getHeight() / 2, sx + HandleBitmap.getBmpScale().getWidth() / 2, sy
				+ HandleBitmap.getBmpScale().getHeight() / 2);
		if (r.contains(x, y)) {
			mLastX = x;
			mLastY = y;
			mStatus = STATUS_SCALE;
			mStatus += addon;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean contains(float x, float y) {
		// Hit testing also arms or clears a move, so calling this after isInHandleArea overwrites
		// a scale status.
		if (mRectF.contains(x,y)) {
			mStatus = STATUS_MOVE;
			return true;
		} else {
			mStatus = STATUS_NULL;
			return false;
		}
	}
	
	@Override
	public boolean intersect(RectF r) {
		if (RectF.intersects(mRectF,r)) {
			mStatus = STATUS_MOVE;
			return true;
		} else {
			mStatus = STATUS_NULL;
			return false;
		}
	}
	
	@Override
	public void actionMove(DoodleView doodleview,float dx, float dy) {
		float px,py,r0,rr;
		double d0,dd;
		if (mStatus == STATUS_MOVE) {
			mX0 += dx;
			mY0 += dy;
			// The path is shifted in place rather than rebuilt from the text.
			mPath.offset(dx, dy);
		} else if (mStatus == STATUS_SCALE_1ST) {
			// Refusing a zero size keeps the path from collapsing and keeps the next ratio's
			// denominator from becoming zero.
			if (mWidth + dx == 0 || mHeight + dy == 0)
				return;
			mWidth += dx;
			mHeight += dy;
			// Scales by new over old size about the fixed top-left, e.g. width 100 and dx 10 gives
			// 110/100 = 1.1.
			mMatrix.setScale(mWidth / (mWidth - dx), mHeight / (mHeight - dy), mRectF.left,
					mRectF.top);
			mPath.transform(mMatrix);
		} else if (mStatus == STATUS_SCALE_2ND) {
			if (mWidth + dx == 0 || mHeight - dy == 0)
				return;
			mWidth += dx;
			mHeight -= dy;
			// Dragging the top edge moves mY0 with the pointer while the bottom edge stays
			// anchored.
			mY0 += dy;
			mMatrix.setScale(mWidth / (mWidth - dx), mHeight / (mHeight + dy), mRectF.left,
					mRectF.bottom);
			mPath.transform(mMatrix);
		} else if (mStatus == STATUS_SCALE_3RD) {
			if (mWidth - dx == 0 || mHeight + dy == 0)
				return;
			mWidth -= dx;
			mHeight += dy;
			mX0 += dx;
			mMatrix.setScale(mWidth / (mWidth + dx), mHeight / (mHeight - dy), mRectF.right,
					mRectF.top);
			mPath.transform(mMatrix);
		} else if (mStatus == STATUS_SCALE_4TH) {
			if (mWidth - dx == 0 || mHeight - dy == 0)
				return;
			mWidth -= dx;
			mHeight -= dy;
			mX0 += dx;
			mY0 += dy;
			mMatrix.setScale(mWidth / (mWidth + dx), mHeight / (mHeight + dy), mRectF.right,
					mRectF.bottom);
			mPath.transform(mMatrix);
		} else if (mStatus >= STATUS_ROTATE && mStatus <= STATUS_ROTATE_4TH) {
			px = mRectF.centerX();
			py = mRectF.centerY();
			// atan2 is given x first, so angles are measured from the vertical axis and d0 - dd
			// rotates the path the same way the pointer turns on screen.
			d0 = Math.atan2(mLastX - px, mLastY - py);
			dd = Math.atan2(mLastX + dx - px, mLastY + dy - py);
			r0 = (float) Math.sqrt((mLastX - px) * (mLastX - px) + (mLastY - py) * (mLastY - py));
			rr = (float) Math.sqrt((mLastX + dx - px) * (mLastX + dx - px) + (mLastY + dy - py)
					* (mLastY + dy - py));
			// The path grows by the ratio of the pointer's new to old distance from the box centre
			// before it is rotated.
			mMatrix.setScale(rr / r0, rr / r0, px, py);
			mPath.transform(mMatrix);
			mMatrix.setRotate((float) Math.toDegrees(d0 - dd), px, py);
			mPath.transform(mMatrix);
			mLastX += dx;
			mLastY += dy;
		}
	}	

	@Override
	public void resetStatus() {
		mStatus = STATUS_NULL;
	}
	
	@Override
	public int getDoodleType() {
		return TYPE_TITLE;
	}
	
	@Override
	public DoodleData storeData() {
		// Only the box and mirror flags are stored; text, colours and any rotation applied to the
		// path are not.
		TitleData data = new TitleData();
		data.mWidth = mWidth;
		data.mHeight = mHeight;
		data.mX0 = mX0;
		data.mY0 = mY0;
		data.mXUpset = mXUpset;
		data.mYUpset = mYUpset;
		return data;
	}

	@Override
	public void setData(DoodleData data) {
		mWidth = data.mWidth;
		mHeight = data.mHeight;
		mX0 = data.mX0;
		mY0 = data.mY0;
		// Throws ClassCastException unless data is a TitleData.
		mXUpset = ((TitleData)data).mXUpset;
		mYUpset = ((TitleData)data).mYUpset;
		updateTitlePath();
	}
	
	/** Switch the data between current object and the parameter #data.
	 *   -- Only width, height, x0, y0 and the turn-over flags are switched */
	@Override
	public void switchData(DoodleData data) {
		float tmpWidth = data.mWidth;
		float tmpHeight = data.mHeight;
		float tmpx0 = data.mX0;
		float tmpy0 = data.mY0;
		boolean tmpxu = ((TitleData)data).mXUpset;
		boolean tmpyu = ((TitleData)data).mYUpset;
		data.mWidth = mWidth;
		data.mHeight = mHeight;
		data.mX0 = mX0;
		data.mY0 = mY0;
		((TitleData)data).mXUpset = mXUpset;
		((TitleData)data).mYUpset = mYUpset;
		mWidth = tmpWidth;
		mHeight = tmpHeight;
		mX0 = tmpx0;
		mY0 = tmpy0;
		mXUpset = tmpxu;
		mYUpset = tmpyu;
		updateTitlePath();	
	}
	
	@Override
	public int getColor(int type) {
		// Any type other than FILL_COLOR returns the outline colour.
		return ((type == FILL_COLOR)?mFillColor:mOutlineColor);
	}

	@Override
	public void setColor(int color, int type) {
		if (type == FILL_COLOR)
			mFillColor = color;
		else
			mOutlineColor = color;
	}
	
	/**
	 * An inner class, so each instance is tied to the TitleObject that created it.
	 */
	public class TitleData extends DoodleData {
		public boolean mXUpset, mYUpset;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {}
}
