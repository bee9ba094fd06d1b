package com.gartalin.photo.tool;

import android.database.Cursor;
import android.net.Uri;

import com.gartalin.data.LocalMediaItem;
import com.gartalin.data.Path;
import com.gartalin.util.Log;

import java.io.File;

/**
 * A LocalMediaItem built only from a path and a URI, with no database row. It reports no cursor
 * change, a 0x0 size and no embedded thumbnail, so SlideShowTexture skips its photo-size shrink
 * and ThumbTexture decodes from the URI. The file path and deletion both use the URI's path.
 */
public class VirtualLocalImage extends LocalMediaItem {
	
	private static final String TAG = "VirtualLocalImage";
	private Uri mUri;
	
	public VirtualLocalImage(Path path, Uri uri) {
		super(path, nextVersionNumber());
		mUri = uri;
	}
	
	@Override
	protected boolean updateFromCursor(Cursor cursor) {
		return false;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public byte[] getThumbData() {
		return null;
	}

	@Override
	public Uri getContentUri() {
		return mUri;
	}

	@Override
	public String getFilePath() {
		return mUri.getPath();
	}

	@Override
	public String getMimeType() {
		// Guesses the type from a substring anywhere in the URI. png and gif both map to
		// "image/png", and png is checked first, so a URI containing both "png" and "jpg" reports
		// png. No match gives null.
		String str = mUri.toString();
		return str.contains("png")
					|| str.contains("gif")
					|| str.contains("PNG")
					|| str.contains("GIF") ? "image/png" :
					str.contains("jpg")
					|| str.contains("jpeg")
					|| str.contains("JPG")
					|| str.contains("JPEG") ? "image/jpeg" : null;
	}

	@Override
	public void delete() {
		Log.d(TAG, "delete : " + getFilePath());
		boolean isDel = false;
		// A missing file or a failed delete is only logged; callers get no signal.
		File defFile = new File(getFilePath());
		if( defFile.exists() )
			isDel = defFile.delete();
		
		if ( !isDel )
			Log.d(TAG, "delete fails : " + getFilePath());
	}
}
