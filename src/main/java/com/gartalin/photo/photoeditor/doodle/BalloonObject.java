/*
 * Draws and edits a comic-style balloon: a body shape chosen by type, plus a tail triangle or a
 * chain of circles pointing at a movable pin. Hit tests (contains, intersect, isInHandleArea) set
 * mStatus, and actionMove then applies drag deltas according to that status, moving the body, the
 * pin or one corner. Pixel geometry is transient; finalizeSupply turns it into fractions of the
 * image size, which are serialized, and initSupply rebuilds pixels, rect and path from them. Each
 * geometry change ends in updateBalloonPath, and draw strokes and fills that path, then wraps the
 * text inside it.
 */
package com.gartalin.photo.photoeditor.doodle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;

import java.io.Serializable;

public class BalloonObject extends DoodleObject implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final String TAG = "BalloonObject";

	/**
	 * Shape selectors read by updateBalloonPath and showText; CAPTION and POINTER have no case of
	 * their own and fall to the default oval.
	 */
	public static final int SPEECH				= 0;
	public static final int RECTANGLE			= 1;
	public static final int THOUGHT				= 2;
	public static final int WHISPER				= 3;
	public static final int ROUNDED				= 4;
	public static final int SCREAM				= 5;
	public static final int CAPTION				= 6;
	public static final int POINTER				= 7;
	
	/**
	 * The four scale statuses must stay consecutive, because isInHandleArea picks one by adding a
	 * mode of 0 to 3 to STATUS_SCALE_1ST.
	 */
	private static final int STATUS_NULL		= 0;
	private static final int STATUS_MOVE		= 1;
	private static final int STATUS_PIN_MOVE	= 2;
	private static final int STATUS_SCALE_1ST	= 3;
	private static final int STATUS_SCALE_2ND	= 4;
	private static final int STATUS_SCALE_3RD	= 5;
	private static final int STATUS_SCALE_4TH	= 6;
	
	/**
	 * Adds the pin position to the base snapshot; setData and switchData cast to this type, so
	 * they only accept data made by a balloon's storeData.
	 */
	public class BalloonData extends DoodleData {
		public float mXPin;
		public float mYPin;
	}
	
	private int mStatus		= STATUS_NULL;
	private int mType		= SPEECH;
	
	private String mText			= "ABC";
	private int mTextSize			= 18;
	private int mOutlineWidth		= 4;
	
	private int mTextColor			= Color.BLACK;
	private int mFillColor			= Color.WHITE;
	private int mOutlineColor		= Color.BLACK;
	
	/**
	 * Geometry as fractions of the image size; unlike the transient pixel fields below, these are
	 * serialized. Width and height default to 0.25 and 0.22 of the view in the constructor.
	 */
	private double mRelWidth		= 0.25;
	private double mRelHeight		= 0.22;
	private double mRelX0			= 0;
	private double mRelY0			= 0;
	private double mRelXPin			= 0;
	private double mRelYPin			= 0;
	
	/**
	 * Pixel geometry; mWidth and mHeight may go negative while a corner is dragged past the
	 * opposite edge, until drawHandleBitmap flips them back.
	 */
	private transient float mWidth;
	private transient float mHeight;
	private transient float mX0;
	private transient float mY0;
	private transient float mXPin;
	private transient float mYPin;
	private transient Path mPath;
	private transient RectF mRect;

	/**
	 * Centres a box sized from the view on the tap, clamps it into the view, and puts the pin on
	 * the corner facing the view centre. Example: view 400x800, tap (50,100) gives width 100,
	 * height 176, origin (0,12) and pin (100,188).
	 */
	public BalloonObject(DoodleView view, float x, float y, String text) {
		mWidth = (float) (mRelWidth*view.mWidth);
		mHeight = (float) (mRelHeight*view.mHeight);
		
		mX0 = x-mWidth/2;
		mY0 = y-mHeight/2;
		if (mX0 < 0) {
			mX0 = 0;
		} else if (mX0 > view.mWidth-mWidth){
			mX0 = view.mWidth-mWidth;
		}
		if (mY0 < 0) {
			mY0 = 0;
		} else if (mY0 > view.mHeight-mHeight){
			mY0 = view.mHeight-mHeight;
		}
		
		if (x < view.mWidth/2) {
			mXPin = mX0+mWidth;
		} else {
			mXPin = mX0;
		}
		if (y < view.mHeight/2) {
			mYPin = mY0+mHeight;
		} else {
			mYPin = mY0;
		}
		
		// mPath and mRect must exist before updateBalloonPath, which changes both in place.
		mPath = new Path();
		mRect = new RectF(mX0, mY0, mX0+mWidth, mY0+mHeight);
		mPath.setFillType(Path.FillType.WINDING);
		mPath.reset();
		
		updateBalloonPath();
	}

	@Override
	public void initSupply(int orgW, int orgH, int newW, int newH) {
		float fDx = (orgW-newW)/2.0f;
		float fDy = (orgH-newH)/2.0f;

		mX0 = (float) (fDx+mRelX0*newW);
		mY0 = (float) (fDy+mRelY0*newH);
		
		mWidth = (float) (mRelWidth*newW);
		mHeight = (float) (mRelHeight*newH);
		
		mXPin = (float) (fDx+mRelXPin*newW);
		mYPin = (float) (fDy+mRelYPin*newH);
		
		mPath = new Path();
		mRect = new RectF(mX0, mY0, mX0+mWidth, mY0+mHeight);
		mPath.setFillType(Path.FillType.WINDING);
		
		updateBalloonPath();
	}
	
	@Override
	public void finalizeSupply(int orgW, int orgH, int newW, int newH) {
		float fDx = (orgW-newW)/2.0f;
		float fDy = (orgH-newH)/2.0f;

		mRelX0 = (mX0-fDx)/newW;
		mRelY0 = (mY0-fDy)/newH;
		
		mRelWidth = mWidth/newW;
		mRelHeight = mHeight/newH;
		
		mRelXPin = (mXPin-fDx)/newW;
		mRelYPin = (mYPin-fDy)/newH;
	}
	
	@Override
	public boolean contains(float x, float y) {
		boolean ans = false;
		if (mRect.contains(x, y)) {
			mStatus = STATUS_MOVE;
			ans = true;
		} else {
			mStatus = STATUS_NULL;
		}
		return ans;
	}
	
	@Override
	public boolean intersect(RectF rect) {
		boolean ans = false;
		if (RectF.intersects(mRect, rect)) {
			mStatus = STATUS_MOVE;
			ans = true;
		} else {
			mStatus = STATUS_NULL;
		}
		return ans;
	}
	
	@Override
	public void actionMove(DoodleView view, float dx, float dy) {
		if (mStatus == STATUS_MOVE) {
			mX0 += dx;
			mY0 += dy;
		} else if (mStatus == STATUS_PIN_MOVE) {
			mXPin += dx;
			mYPin += dy;
			
			//Limit movement of mXPin to the safe area.
			if (mXPin <= 20) {
				mXPin = 20;
			} else if (mXPin >= view.mWidth-20) {
				mXPin = view.mWidth-20;
			}
			
			if (mYPin <= 20) {
				mYPin = 20;
			} else if (mYPin >= view.mHeight-20) {
				mYPin = view.mHeight-20;
			}
		} else if (mStatus == STATUS_SCALE_1ST) {
			mWidth  += dx;
			mHeight += dy;
		} else if (mStatus == STATUS_SCALE_2ND) {
			mWidth += dx;
			mHeight -= dy;
			mY0 += dy;
		} else if (mStatus == STATUS_SCALE_3RD) {
			mWidth -= dx;
			mHeight += dy;
			mX0 += dx;
		} else if (mStatus == STATUS_SCALE_4TH) {
			mWidth -= dx;
			mHeight -= dy;
			mX0 += dx;
			mY0 += dy;
		}
		// Runs for every status, including STATUS_NULL, so the path always matches the fields.
		updateBalloonPath();
	}
	
	@Override
	public void resetStatus() {
		mStatus = STATUS_NULL;
	}

	@Override
	public int getDoodleType() {
		return TYPE_BALLOON;
	}
	
	@Override
	public DoodleData storeData() {
		BalloonData data = new BalloonData();
		data.mWidth = mWidth;
		data.mHeight = mHeight;
		data.mX0 = mX0;
		data.mY0 = mY0;
		data.mXPin = mXPin;
		data.mYPin = mYPin;
		return data;
	}
	
	@Override
	public void setData(DoodleData data) {
		mWidth = data.mWidth;
		mHeight = data.mHeight;
		mX0 = data.mX0;
		mY0 = data.mY0;
		mXPin = ((BalloonData)data).mXPin;
		mYPin = ((BalloonData)data).mYPin;
		updateBalloonPath();
	}
	
	@Override
	public void switchData(DoodleData data) {
		float tmpWidth = data.mWidth;
		float tmpHeight = data.mHeight;
		float tmpX0 = data.mX0;
		float tmpY0 = data.mY0;
		float tmpXPin = ((BalloonData)data).mXPin;
		float tmpYPin = ((BalloonData)data).mYPin;
		
		data.mWidth = mWidth;
		data.mHeight = mHeight;
		data.mX0 = mX0;
		data.mY0 = mY0;
		((BalloonData)data).mXPin = mXPin;
		((BalloonData)data).mYPin = mYPin;
		
		mWidth = tmpWidth;
		mHeight = tmpHeight;
		mX0 = tmpX0;
		mY0 = tmpY0;
		mXPin = tmpXPin;
		mYPin = tmpYPin;
		updateBalloonPath();
	}
	
	@Override
	public boolean isInHandleArea(DoodleView view, float x, float y) {
		boolean ans = false;
		RectF rect1 = new RectF();
		float x1 = 0, y1 = 0;
		int mode = 0;
		
		float rx = mX0+mWidth/2-view.mWidth/2;
		float ry = mY0+mHeight/2-view.mHeight/2;

		// The scale handle sits on the corner facing the view center; mode selects the matching scale status.
		if (rx < 0) {
			x1 = mX0+mWidth/2+Math.abs(mWidth/2);
			if (ry < 0) {
				y1 = mY0+mHeight/2+Math.abs(mHeight/2);
				mode = 0;
			} else {
				y1 = mY0+mHeight/2-Math.abs(mHeight/2);
				mode = 1;
			}
		} else {
			x1 = mX0+mWidth/2-Math.abs(mWidth/2);
			if (ry < 0) {
				y1 = mY0+mHeight/2+Math.abs(mHeight/2);
				mode = 2;
			} else {
				y1 = mY0+mHeight/2-Math.abs(mHeight/2);
				mode = 3;
			}
		}

		// Hit box is the move bitmap's size, centred on the pin.
		rect1.set(mXPin-HandleBitmap.getBmpMove().getWidth()/2, 
				  mYPin-HandleBitmap.getBmpMove().getHeight()/2, 
				  mXPin+HandleBitmap.getBmpMove().getWidth()/2, 
				  mYPin+HandleBitmap.getBmpMove().getHeight()/2);

		if (rect1.contains(x, y)) {
			mStatus = STATUS_PIN_MOVE;
			ans = true;
		} else {
			rect1.set(x1-HandleBitmap.getBmpScale().getWidth()/2, 
					  y1-HandleBitmap.getBmpScale().getHeight()/2, 
					  x1+HandleBitmap.getBmpScale().getWidth()/2, 
					  y1+HandleBitmap.getBmpScale().getHeight()/2);
			if (rect1.contains(x, y)) {
				// Modes 0 to 3 (bottom-right, top-right, bottom-left, top-left) map to the scale
				// statuses whose actionMove branch moves that same corner.
				mStatus = STATUS_SCALE_1ST;
				mStatus += mode;
				ans = true;
			}
		}

		return ans;
	}
	
	@Override
	public void drawHandleBitmap(DoodleView view, Canvas canvas, Paint paint) {
		float x = 0, y = 0;
		float rx = mX0+mWidth/2-view.mWidth/2;
		float ry = mY0+mHeight/2-view.mHeight/2;
			
		if (rx < 0) {
			x = mX0+mWidth/2+Math.abs(mWidth/2);
		} else {
			x = mX0+mWidth/2-Math.abs(mWidth/2);
		}
			
		if (ry < 0) {
			y = mY0+mHeight/2+Math.abs(mHeight/2);
		} else {
			y = mY0+mHeight/2-Math.abs(mHeight/2);
		}
			
		canvas.drawBitmap(HandleBitmap.getBmpMove(), mXPin-HandleBitmap.getBmpMove().getWidth()/2, 
				mYPin-HandleBitmap.getBmpMove().getHeight()/2, paint);
		canvas.drawBitmap(HandleBitmap.getBmpScale(), x-HandleBitmap.getBmpScale().getWidth()/2, 
				y-HandleBitmap.getBmpScale().getHeight()/2, paint);
			
		if (mWidth < 0) {
	    	mX0 += mWidth;
	    	mWidth = -mWidth;
	    }
	    if (mHeight < 0) {
	        mY0 += mHeight;
	        mHeight = -mHeight;
	    }
	    updateBalloonPath();
	}
	
	/**
	 * Builds the outline as a Region union of the body and the tail, each clipped to an integer
	 * rectangle. mPath ends up replaced by the region's boundary path, so edges are snapped to
	 * whole pixels by the int casts.
	 */
	protected void updateBalloonPathFromRegions() {
		float x0, y0, x1, y1;
		if (mWidth > 0) {
			x0 = mX0;
			x1 = mX0+mWidth;
		} else {
			x0 = mX0+mWidth;
			x1 = mX0;
		}
		if (mHeight > 0) {
			y0 = mY0;
			y1 = mY0+mHeight;
		} else {
			y0 = mY0+mHeight;
			y1 = mY0;
		}
			
		Rect rect = new Rect((int)x0, (int)y0, (int)x1, (int)y1);
		Region Rgrect = new Region(rect);
			
		Path path = new Path();
		path.reset();
			
		mPath.reset();
		mRect.set(x0, y0, x1, y1);
		switch (mType) {
		case SPEECH:
			mPath.addOval(mRect, Path.Direction.CCW);
			break;
		case RECTANGLE:
			mPath.addRect(mRect, Path.Direction.CCW);
			break;
		case THOUGHT:
			mPath.addOval(mRect, Path.Direction.CCW);
			break;
		case WHISPER:
			mPath.addOval(mRect, Path.Direction.CCW);
			break;
		case ROUNDED:
			mPath.addRoundRect(mRect, 20, 20, Path.Direction.CCW);
			break;
		case SCREAM:
			mPath.addPath(getScreamRect());
			break;
		default:
			mPath.addOval(mRect, Path.Direction.CCW);
			break;
		}
		Rgrect.setPath(mPath, Rgrect);
			
		// The tail clip box runs vertically from the body centre to the pin, and horizontally it
		// widens toward the pin side so the triangle is not cut off.
		if (mYPin > mY0+mHeight/2) {
			y0 = mY0+mHeight/2;
			y1 = mYPin;
		} else {
			y0 = mYPin;
			y1 = mY0+mHeight/2;
		}
			
		if (mXPin > mX0+mWidth/2+Math.abs(mWidth)) {
			x0 = mX0+mWidth/2-Math.abs(mWidth);
			x1 = mXPin;
		} else if (mXPin < mX0+mWidth/2-Math.abs(mWidth)/10) {
			x0 = mXPin;
			x1 = mX0+mWidth/2+Math.abs(mWidth);
		} else {
			x0 = mX0+mWidth/2-Math.abs(mWidth);
			x1 = mX0+mWidth/2+Math.abs(mWidth);
		}
			
		rect.set((int)x0, (int)y0, (int)x1, (int)y1);
		Region Rgpin = new Region(rect);
			
			
		mPath.reset();
		if (mType == THOUGHT) {
			mPath.addPath(getThoughtCircle());
		} else {
			mPath.moveTo(mX0+mWidth/2-Math.abs(mWidth)/10, mY0+mHeight/2);
			mPath.lineTo(mXPin, mYPin);
			mPath.lineTo(mX0+mWidth/2+Math.abs(mWidth)/10, mY0+mHeight/2);
			mPath.close();
		}
		Rgpin.setPath(mPath, Rgpin);

		Rgrect.op(Rgpin, Region.Op.UNION);
		mPath.reset();
		mPath = Rgrect.getBoundaryPath();
	}

	/**
	 * Builds mPath as overlapping subpaths: the tail (a triangle whose base is centre x ±
	 * |width|/10 at centre height, apex at the pin), or the thought circles, followed by the body
	 * shape. Example: width 100 gives a 20-pixel base. mRect is normalised to positive extents
	 * first.
	 */
	private void updateBalloonPath() {
		float x0, y0, x1, y1;
		if (mWidth > 0) {
			x0 = mX0;
			x1 = mX0+mWidth;
		} else {
			x0 = mX0+mWidth;
			x1 = mX0;
		}
		if (mHeight > 0) {
			y0 = mY0;
			y1 = mY0+mHeight;
		} else {
			y0 = mY0+mHeight;
			y1 = mY0;
		}

		mRect.set(x0, y0, x1, y1);
		
		mPath.reset();
		if (mType == THOUGHT) {
			mPath.addPath(getThoughtCircle());
		} else {
			// Vertex order flips with the pin's side so the triangle keeps the same winding
			// direction whether the pin is above or below the centre.
			if (mYPin > mY0+mHeight/2) {
				mPath.moveTo(mX0+mWidth/2-Math.abs(mWidth)/10.0f, mY0+mHeight/2);
				mPath.lineTo(mXPin, mYPin);
				mPath.lineTo(mX0+mWidth/2+Math.abs(mWidth)/10, mY0+mHeight/2);
			} else {
				mPath.moveTo(mX0+mWidth/2+Math.abs(mWidth)/10, mY0+mHeight/2);
				mPath.lineTo(mXPin, mYPin);
				mPath.lineTo(mX0+mWidth/2-Math.abs(mWidth)/10, mY0+mHeight/2);
			}
			mPath.close();
		}

		switch (mType) {
		case SPEECH:
			mPath.addOval(mRect, Path.Direction.CCW);
			break;
		case RECTANGLE:
			mPath.addRect(mRect, Path.Direction.CCW);
			break;
		case THOUGHT:
			mPath.addOval(mRect, Path.Direction.CCW);
			break;
		case WHISPER:
			mPath.addOval(mRect, Path.Direction.CCW);
			break;
		case ROUNDED:
			mPath.addRoundRect(mRect, 20, 20, Path.Direction.CCW);
			break;
		case SCREAM:
			mPath.addPath(getScreamRect());
			break;
		default:
			mPath.addOval(mRect, Path.Direction.CCW);
			break;
		}
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint) {
		// The outline is stroked only when the fill is fully opaque (alpha 255). The fill drawn
		// afterwards covers the inner half of the stroke and the tail edges lying inside the body.
		if (Color.alpha(mFillColor) == 255) {
			paint.setColor(mOutlineColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(mOutlineWidth*2);//stroke is in the middle so double width
			
			if (mType == WHISPER) {
				DashPathEffect dashPathEffect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1); 
				paint.setPathEffect(dashPathEffect);
			}
			
			canvas.drawPath(mPath, paint);
			
			if (mType == WHISPER) {
				// The dash effect is cleared because the Paint belongs to the caller and would
				// otherwise dash later drawing.
				paint.setPathEffect(null);
			}
		}
		paint.setColor(mFillColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(mPath, paint);
			
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(mTextColor);
		showText(canvas, paint, mText);
	}
	
	/**
	 * Places circles from the pin toward the body centre, with radii 4, 7, 10, 13 at distances 0,
	 * 18, 46, 84, since each gap grows by 10. When the pin is less than 18 from the centre, only
	 * the circle at the pin is added.
	 */
	private Path getThoughtCircle() {
		Path path = new Path();
		path.reset();
		
		float x0 = mX0+mWidth/2;
		float y0 = mY0+mHeight/2;
		float dx = x0-mXPin;
		float dy = y0-mYPin;
		double dDistance = Math.sqrt(dx*dx+dy*dy);
		
		float xCircle = mXPin;
		float yCircle = mYPin;
		float rCircle = 4;
		double dCircleEdge = 18;
		int count = 0;
		
		path.addCircle(xCircle, yCircle, rCircle, Path.Direction.CCW);
		xCircle = mXPin+(float)(dx*dCircleEdge/dDistance);
		yCircle = mYPin+(float)(dy*dCircleEdge/dDistance);
		rCircle += 3;
		while (dCircleEdge <= dDistance) {
			path.addCircle(xCircle, yCircle, rCircle, Path.Direction.CCW);
			count++;
			dCircleEdge += 18+count*10;
			xCircle = mXPin+(float)(dx*dCircleEdge/dDistance);
			yCircle = mYPin+(float)(dy*dCircleEdge/dDistance);
			rCircle += 3;
		}
		return path;
	}
	
	/**
	 * Traces a jagged outline from six rate pairs mirrored into four quadrants around the centre:
	 * upper-left forward, lower-left backward, lower-right forward, upper-right backward. The last
	 * point lands back on the start before close. Half-extents use absolute size, so negative
	 * width or height still works.
	 */
	private Path getScreamRect() {
		float[] mXRates = {0.0f, 0.256f, 0.410f, 0.718f, 0.744f, 1.0f};
		float[] mYRates = {0.75f, 1.0f, 0.667f, 0.708f, 0.292f, 0.0f};
		float x0 = mX0+mWidth/2;
		float y0 = mY0+mHeight/2;
		float rw = Math.abs(mWidth)/2;
		float rh = Math.abs(mHeight)/2;
		int count = 6;
			
		Path path = new Path();
		path.reset();

		path.moveTo(x0-mXRates[0]*rw, y0-mYRates[0]*rh);
		for (int i=1; i<count; ++i) {
			path.lineTo(x0-mXRates[i]*rw, y0-mYRates[i]*rh);
		}
		for (int i=count-2; i>=0; --i) {
			path.lineTo(x0-mXRates[i]*rw, y0+mYRates[i]*rh);
		}
		for (int i=1; i<count; ++i) {
			path.lineTo(x0+mXRates[i]*rw, y0+mYRates[i]*rh);
		}
		for (int i=count-2; i>=0; --i) {
			path.lineTo(x0+mXRates[i]*rw, y0-mYRates[i]*rh);
		}
		path.close();
		
		return path;
	}

	/**
	 * Wraps text greedily by glyph width into at most floor(h / text size) lines; h 70 at size 18
	 * allows 3. A box shorter than one line draws nothing, and text beyond the last line that fits
	 * is not drawn.
	 */
	private void drawRectText(Canvas canvas, Paint paint, String string, float x, float y, float w, float h) {
		float[] widths = new float[string.length()];
		float fDesired = mTextSize;
			
		paint.setTextSize(fDesired);
		int number = paint.getTextWidths(string, 0, string.length(), widths);
		float linenumber = h/fDesired;
		float[] linewidth = new float[(int)linenumber];
		int lineStart[] = new int[(int)linenumber+1];
		float ftemp = 0;
		int ibreak = 0;
		int m=1;

		// Break the text into lines that fit the width, up to the number of lines that fit the height.
		lineStart[0]=0;
		for (int j=0; j<number; ++j) {
			ftemp += widths[j];
			if ((ftemp > w) && (m <= linenumber)) {
				// Line ends before glyph j; j is stepped back so that glyph starts the next line.
				lineStart[m] = j;
				linewidth[m-1] = ftemp - widths[j];
				ftemp = 0;
				ibreak = j;
				j = j-1;
				++m;
			}
		}
			
		if ((ibreak < number) && (m <= linenumber)) {
			lineStart[m] = number;
			linewidth[m-1] =ftemp;
			++m;
		}
			 
		// m-1 lines are drawn, centred vertically, with each line centred by its own measured
		// width. Example: y 0, h 70, size 18, two lines give baselines 35 and 53.
		float y0=y+h/2 - (m-1)*fDesired/2 + fDesired;
		for (int j=0; j<m-1; ++j) {
			canvas.drawText(string, lineStart[j], lineStart[j+1], x+w/2-linewidth[j]/2, y0+j*fDesired, paint);
		}
	} 
	
	/**
	 * Picks the text box from the body: rectangle types use the full box, and the other types use
	 * a centred inset. Example: width 200 gives x00 = mX0 + 29.3 and w = 141.4, leaving 29.3 on
	 * each side. Negative sizes start from the opposite edge.
	 */
	private void showText(Canvas canvas, Paint paint, String string)
	{
		float x00,y00,w,h;
			
		if (mWidth < 0) {
			switch (mType) {
			case SPEECH:
			case THOUGHT:
			case WHISPER:
			case SCREAM:
				w = -mWidth;
				x00 = mX0+mWidth+0.293f*w/2;
				w = 0.707f*w;
				break;
			case RECTANGLE:
			case ROUNDED:
				w = -mWidth;
				x00 = mX0+mWidth;
				break;
			default:
				w = -mWidth;
				x00 = mX0+mWidth+0.293f*w/2;
				w = 0.707f*w;
				break;
			}
		} else {
			switch (mType) {
			case SPEECH:
			case THOUGHT:
			case WHISPER:
			case SCREAM:
				w = mWidth;
				x00 = mX0+0.293f*mWidth/2;
				w = 0.707f*w;
				break;
			case RECTANGLE:
			case ROUNDED:
				w = mWidth;
				x00 = mX0;
				break;
			default:
				w = mWidth;
				x00 = mX0+0.293f*mWidth/2;
				w = 0.707f*w;
				break;
			}
		}

		if (mHeight < 0) {
			switch (mType) {
			case SPEECH:
			case THOUGHT:
			case WHISPER:
			case SCREAM:
				h = -mHeight;
				y00 = mY0+mHeight+0.293f*h/2;
				h = 0.707f*h;
				break;
			case RECTANGLE:
			case ROUNDED:
				h = -mHeight;
				y00 = mY0+mHeight;
				break;
			default:
				h = -mHeight;
				y00 = mY0+mHeight+0.293f*h/2;
				h = 0.707f*h;
				break;
			}
		} else {
			switch (mType) {
			case SPEECH:
			case THOUGHT:
			case WHISPER:
			case SCREAM:
				h = mHeight;
				y00 = mY0+0.293f*mHeight/2;
				h = 0.707f*h;
				break;
			case RECTANGLE:
			case ROUNDED:
				h = mHeight;
				y00 = mY0;
				break;
			default:
				h = mHeight;
				y00 = mY0+0.293f*mHeight/2;
				h = 0.707f*h;
				break;
			}
		}
			
		drawRectText(canvas, paint, string, x00, y00, w, h);
	}
	
	public String getText() {
		return mText;
	}
	
	public void setText(String str) {
		this.mText = str;
	}
	
	public int getTextSize() {
		return mTextSize;
	}
	
	/**
	 * Also sets how many lines fit, since drawRectText divides the box height by this size.
	 */
	public void setTextSize(int textSize) {
		this.mTextSize = textSize;
	}
	
	public int getOutlineWidth(){
		return mOutlineWidth;
	}
	
	public void setOutlineWidth(int newWidth) {
		this.mOutlineWidth = newWidth;
	}

	
	public int getType() {
		return mType;
	}
	
	/**
	 * The path is rebuilt at once, because the body shape depends on the type.
	 */
	public void setType(int nType) {
		this.mType = nType;
		updateBalloonPath();
	}
	
	@Override
	public int getColor(int nType) {
		int color = 0;
		if (nType == TEXT_COLOR) {
			color = mTextColor;
		} else if (nType == FILL_COLOR) {
			color = mFillColor;
		} else if (nType == OUTLINE_COLOR) {
			color = mOutlineColor;
		}
		return color;
	}
	
	@Override
	public void setColor(int color, int nType) {
		if (nType == TEXT_COLOR) {
			mTextColor = color;
		} else if (nType == FILL_COLOR) {
			mFillColor = color;
		} else if (nType == OUTLINE_COLOR) {
			mOutlineColor = color;
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
}
