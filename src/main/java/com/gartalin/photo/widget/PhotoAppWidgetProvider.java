/*
 * Builds the remote views of home-screen widgets from their rows in WidgetDatabaseHelper. onUpdate
 * looks up each widget's row and pushes the views that buildGridWidget makes. For a single photo
 * that is a frame with the stored PNG bytes or, when there are none, the photo decoded from its
 * URI. For an album or device it is a grid whose adapter intent sends the widget's type and path
 * to WidgetService. Widgets with no row are left unchanged.
 */
package com.gartalin.photo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.gartalin.photo.R;
import com.gartalin.widget.media.WidgetDatabaseHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * The home-screen photo widget: one photo, or a grid of the photos of an album or a storage device
 * (listed by WidgetService).
 */
public class PhotoAppWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "PhotoAppWidgetProvider";

    // Largest side of the photo a single-photo widget carries
    private static final int MAX_PHOTO_SIZE = 512;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetDatabaseHelper helper = new WidgetDatabaseHelper(context);
        try {
            for (int appWidgetId : appWidgetIds) {
                // Only rows stored with k equal to 1 are found; any other row counts as
                // unconfigured.
                WidgetDatabaseHelper.Entry entry = helper.getEntry(appWidgetId, 1);
                if (entry != null) {
                    appWidgetManager.updateAppWidget(appWidgetId,
                            buildGridWidget(context, appWidgetId, entry));
                }
            }
        } finally {
            // Closed in finally so that an exception while building views does not leave the
            // database open.
            helper.close();
        }
        // grids list their sets again
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.appwidget_grid_view);
    }

    public static RemoteViews buildGridWidget(Context context, int appWidgetId,
            WidgetDatabaseHelper.Entry entry) {
        if (entry.type == WidgetDatabaseHelper.TYPE_SINGLE_PHOTO) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.photo_frame);
            // Stored bytes win; the URI is decoded only when the row has none, and a null bitmap
            // leaves the layout's own image.
            Bitmap bitmap = entry.imageData != null
                    ? BitmapFactory.decodeByteArray(entry.imageData, 0, entry.imageData.length)
                    : loadPhoto(context.getContentResolver(), entry.imageUri);
            if (bitmap != null) {
                views.setImageViewBitmap(R.id.appwidget_image, bitmap);
            }
            return views;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_main);
        // The extras carry what WidgetService needs to pick the set: the type and the album path
        // or device index.
        Intent intent = new Intent(context, WidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(WidgetConfigure.KEY_WIDGET_TYPE, entry.type)
                .putExtra(WidgetConfigure.KEY_ALBUM_PATH, entry.albumPath);
        // The data makes the intent differ per configuration, so the host asks for a new list.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.appwidget_grid_view, intent);
        views.setEmptyView(R.id.appwidget_grid_view, R.id.appwidget_empty_view);
        return views;
    }

    /** The photo scaled down to at most MAX_PHOTO_SIZE a side, or null. */
    private static Bitmap loadPhoto(ContentResolver resolver, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(resolver, uri, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample until the longest side divided by it is at most 512: a 3000x2000
            // photo goes through 2 and 4 to 8, decoding to about 375x250.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize
                    > MAX_PHOTO_SIZE) {
                options.inSampleSize *= 2;
            }
            return decode(resolver, uri, options);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "cannot load " + uri, e);
            return null;
        }
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options)
            throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
