package com.gartalin.photo.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;

import com.gartalin.data.MediaItem;
import com.gartalin.media.ImageMan;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Texture for one slide: the photo is fitted into a window-sized bitmap and centred on it.
 */
public class SlideShowTexture extends Texture {
    private static final String TAG = "PhotoTexture";
	
	private static final int DEST_WIDTH = 1024;
	private static final int DEST_HEIGHT = 1024;
	
	private Uri mUri;
	private String mFilePath;
	private float mRoation;
	private int mWindowWidht;
	private int mWindowHeight;
	private int mPhotoWidth;
	private int mPhotoHeight;
	
	public SlideShowTexture(MediaItem item, int width, int height, float roation) {
		super();
		mUri = item.getContentUri();
		mFilePath = item.getFilePath();
		mWindowWidht = width;
		mWindowHeight = height;
		mRoation = roation;
		mPhotoWidth = item.getWidth();
		mPhotoHeight = item.getHeight();
	}
	
	@Override
	protected Bitmap load(Context context) {
		// tmp is null when there is no URI or decoding fails. The result is then only the cleared
		// window-sized bitmap.
		Bitmap tmp = loadUriBitmap(context);
		Bitmap blackBitmap =  Bitmap.createBitmap(
				mWindowWidht, mWindowHeight, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(blackBitmap);	
		// Colour 0 sets every channel to zero, so uncovered areas stay fully transparent.
		cv.drawColor(0);
		
		cv.save();	
		// Re-points this canvas at Utils.s_nullBitmap so it no longer refers to the returned
		// bitmap.
		cv.setBitmap(Utils.s_nullBitmap);
		
		combineBitmap(blackBitmap , tmp);
		
		// Only the decoded source is recycled here. The returned bitmap is still in use.
		if (tmp != null)
			tmp.recycle();
		return blackBitmap;
	}

	private void combineBitmap(Bitmap original, Bitmap src) {		
		if (src != null) {
			float dw = original.getWidth();
			float dh = original.getHeight();
			float sw = src.getWidth();
			float sh = src.getHeight();
			float scale; 
			Matrix mMatrix = new Matrix(); 
			Canvas cv = new Canvas(original); 
			
			// Fit inside the destination while keeping the aspect ratio. For example, a 1280x720
			// window and a 1000x1000 photo give scale = 720/1000 = 0.72, so the photo becomes
			// 720x720.
			if( (dw/dh)>(sw/sh) ) {
				scale = dh/sh;
			}
			else {
				scale = dw/sw;
			}
			
			mMatrix.reset();
			mMatrix.postScale( scale,  scale );
			Bitmap scaleSrc = src;
			Bitmap scaleSrc1 = Bitmap.createBitmap (scaleSrc, 0, 0, 
					(int)sw, (int)sh, mMatrix, true);
			
			// A recorded width or height of 0 skips this step.
			if(mPhotoWidth!=0 && mPhotoHeight!=0 && (scaleSrc1.getWidth()>mPhotoWidth &&
					scaleSrc1.getHeight()>mPhotoHeight) ) {
				if( ((float)mPhotoWidth/scaleSrc1.getWidth()) > ((float)mPhotoHeight/scaleSrc1.getHeight()) ) {
					scale = (float)mPhotoWidth / scaleSrc1.getWidth();
				}
				else {
					scale = (float)mPhotoHeight / scaleSrc1.getHeight();
				}
				
				mMatrix.reset();
				mMatrix.postScale( scale,  scale );
				scaleSrc1 = Bitmap.createBitmap (
						scaleSrc1, 0, 0, scaleSrc1.getWidth(), scaleSrc1.getHeight(), mMatrix, true);
			}
			
			// Centres the scaled image on the destination.
			cv.drawBitmap(scaleSrc1, dw/2-scaleSrc1.getWidth()/2, 
					dh/2-scaleSrc1.getHeight()/2, null);
			
			cv.save();	
			cv.setBitmap( Utils.s_nullBitmap );
		}
	}
	
	private Bitmap loadUriBitmap(Context context) {
		Bitmap tmp = null;
		
		// With no URI, load() returns an empty window-sized bitmap.
		if (mUri == null)
			return tmp;
        if (!"file".startsWith(mUri.getScheme()) && (mFilePath == null)) {
        	
    		if ("content".equals(mUri.getScheme())) {
    			try (InputStream in = context.getContentResolver()
    						.openInputStream(mUri)) {
    				tmp = BitmapFactory.decodeStream(in);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		} else {
    			try {
    				URL uri = new URL(mUri.toString());
    				HttpURLConnection conn = (HttpURLConnection) uri
    						.openConnection();
    				conn.setDoInput(true);
    				conn.connect();
    				InputStream is = conn.getInputStream();
    				tmp = BitmapFactory.decodeStream(is);
    				is.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}    		

        } else {
        	// A known file path wins over the URI's own path. Both are loaded with the 1024x1024
        	// bounds.
        	if( mFilePath != null )
        		tmp = ImageMan.loadFile(mFilePath, DEST_WIDTH, DEST_HEIGHT);
        	else 
        		tmp = ImageMan.loadFile( mUri.getPath(), DEST_WIDTH, DEST_HEIGHT);
        }
        
        if(tmp == null)
        	return tmp;
        
        // Rotation is applied after decoding, and the unrotated source is recycled.
        if( mRoation != 0 ) {
        	Matrix matrix = new Matrix();
        	matrix.postRotate( mRoation );
        	Bitmap  bmp = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true); 
    		tmp.recycle(); 
    		tmp = bmp;
        }
		
		return tmp;
	}

}
