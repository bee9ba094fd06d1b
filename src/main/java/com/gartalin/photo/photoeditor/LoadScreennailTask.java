package com.gartalin.photo.photoeditor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.gartalin.photo.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the photo to edit at about screen size (a "screennail": halved while the longer side
 * stays at least the screen's longer side). A null Uri or a failed decode gives a null bitmap.
 */
public class LoadScreennailTask extends AsyncTask<Uri, Void, Bitmap> {

    public interface Callback {
        void onComplete(Bitmap result);
    }

    private final Context mContext;
    private final Callback mCallback;

    public LoadScreennailTask(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        Uri uri = params[0];
        if (uri == null) {
            return null;
        }
        ContentResolver resolver = mContext.getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(resolver, uri, options);
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            int screen = Math.max(dm.widthPixels, dm.heightPixels);
            int size = Math.max(options.outWidth, options.outHeight);
            options.inSampleSize = 1;
            while (size / (options.inSampleSize * 2) >= screen) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return decode(resolver, uri, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options)
            throws IOException {
        InputStream in = resolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result == null) {
            Toast.makeText(mContext, R.string.loading_failure, Toast.LENGTH_SHORT).show();
        }
        mCallback.onComplete(result);
    }
}
