/*
 * Renders a one-line label into a transparent mItemWidth×mItemHeight bitmap: white anti-aliased
 * text with a black shadow, centred when it fits, otherwise cut and ended with "..." plus the
 * count. With the MediaSet constructor, the count suffix is recomputed from the set on every load;
 * with the string constructor it is fixed once. setItemWH must give positive sizes before load,
 * because both sizes start at 0 and Bitmap.createBitmap rejects a zero size.
 */
package com.gartalin.photo.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.gartalin.data.MediaSet;
import com.gartalin.opengl.AnimationTexture;
import com.gartalin.photo.WorkContext;
import com.gartalin.util.Utils;

public class TitleTexture extends AnimationTexture {
	private static String TAG = "TitleTexture";
	private String mTitle;
	/**
	 * Count suffix such as "(5)", empty when the count is zero or less; it is reused as the tail
	 * of a truncated title.
	 */
	private String mStrNum;
	private String mLongTitle;
	private int mItemWidth = 0;
	private int mItemHeight = 0;
	private MediaSet mSet;

	public TitleTexture(WorkContext workContext, MediaSet set) {
		super();
		mTitle = WorkContext.translationTitleName(workContext.mActivity,set.getName());
		mStrNum = "";
		mLongTitle = mTitle;
		mSet = set;
	}

	public TitleTexture(String title, int counts) {
		super();
		mTitle = title;
		if (counts > 0) {
			mStrNum = String.format("(%d)", counts);
			mLongTitle = String.format("%s (%d)", title, counts);
		} else {
			mStrNum = "";
			mLongTitle = mTitle;
		}
		mSet = null;
	}

	public void setItemWH(int width, int height) {
		mItemWidth = width;
		mItemHeight = height;
	}

	@Override
	protected Bitmap load(Context context) {
		if (mSet != null) {
			int counts = mSet.getMediaItemCount();
			if (counts > 0) {
				mStrNum = String.format("(%d)", counts);
				mLongTitle = String.format("%s (%d)", mTitle, counts);
			} else {
				mStrNum = "";
				mLongTitle = mTitle;
			}
		}

		Bitmap bmp = Bitmap.createBitmap(mItemWidth, mItemHeight,
				Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0);
		Canvas canvas = new Canvas(bmp);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Text height tracks the item height minus 6 px, and y = -fmi.top places the top of the
		// tallest glyph at row 0.
		paint.setTextSize(mItemHeight - 6);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(0xFFFFFFFF);
		paint.setShadowLayer(3, 0, 0, 0xFF000000);

		Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
		int x = 2, y = -fmi.top;

		float totalLen = paint.measureText(mLongTitle);

		if (totalLen > mItemWidth) {

			float len = 0;
			String pointstr = "...";
			int pos = 0;
			int start = pos;

			String strTail = pointstr + mStrNum;
			float strTaillen = paint.measureText(strTail);

			// The two loop conditions below are equivalent, since relen is the width left after
			// the tail. With width 100, tail 30 and 12 px characters, the loop stops at pos 6 (72
			// ≥ 70), then steps back to 5 characters, which gives 60 + 30 = 90 px.
			float relen = mItemWidth - strTaillen;

			// grow the visible prefix until it plus the tail no longer fits
			while ((len + strTaillen < mItemWidth) && (len < relen)) {
				pos++;
				len = paint.measureText(mTitle, start, pos);
			}

			// Steps back over the last character, the one that made the prefix overflow; none when
			// even the tail alone does not fit.
			pos = Math.max(pos - 1, start);
			// mLongTitle begins with mTitle, so its prefix up to pos is the same text that was
			// measured.
			String newTitle = mLongTitle.substring(start, pos);
			newTitle = newTitle + strTail;
			canvas.drawText(newTitle, x, y, paint);

		} else {

			// The cast applies to the leftover width before integer halving; with width 200 and
			// text 150 px, x = 25.
			x = (int) (mItemWidth - paint.measureText(mLongTitle)) / 2;
			canvas.drawText(mLongTitle, x, y, paint);

		}

		canvas.setBitmap(Utils.s_nullBitmap);

		return bmp;
	}
}
