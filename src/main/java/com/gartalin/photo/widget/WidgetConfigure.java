/*
 * Walks the user through configuring a home-screen photo widget as a chain of sub-activities. It
 * reads the widget id from the launching intent and asks a type chooser for album or single photo.
 * It then launches the main photo activity with the matching action. Each result returns to
 * onActivityResult, which stores the choice in the widget database, builds a grid view from the
 * stored entry and pushes it to the widget. Any non-OK result ends configuration with that code,
 * and every step works on the widget id held in mAppWidgetId.
 */
package com.gartalin.photo.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.gartalin.photo.PhotoGridScene;
import com.gartalin.photo.PhotoMainActivity;
import com.gartalin.photo.R;
import com.gartalin.widget.media.WidgetDatabaseHelper;

public class WidgetConfigure extends Activity {
    private static final String TAG = "WidgetConfigure";

    private static final int REQUEST_WIDGET_TYPE = 1;
    private static final int REQUEST_CHOOSE_ALBUM = 2;
    private static final int REQUEST_GET_PHOTO = 3;
    public static final int RESULT_ERROR = 1;

    // -1 marks a missing widget id
    private int mAppWidgetId = -1;
    /**
     * Stays 0 until the type chooser returns, and onCreate only opens the chooser while it is 0;
     * afterwards it holds the resource id of the chosen type.
     */
    private int mWidgetType = 0;

    public static final String KEY_ALBUM_PATH = "album-path";
    public static final String KEY_WIDGET_TYPE = "widget-type";
    public static final String KEY_SINGLE_IMAGE_URL = "single-image-url";
    public static final String KEY_SINGLE_IMAGE_DATA = "single-image-data";
    public static final String KEY_ACTION = "action";
    public static final String ACTION_GET_ALBUM_PATH =
            "com.gartalin.photo.intent.action.GET_ALBUM_PATH";
    public static final String ACTION_GET_SINGLE_IMAGE =
            "com.gartalin.photo.intent.action.GET_SINGLE_IMAGE";
    public static final String KEY_GET_ALL_IMAGE = "get-all-image";
    public static final String KEY_STORAGE_DEVICE = "storage_device";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        // A missing extra yields -1, the same marker used for the field.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        if (mAppWidgetId == -1) {
            // Without a widget id nothing can be configured, so the host gets RESULT_CANCELED and
            // no widget setup is recorded.
            setResult(RESULT_CANCELED);
            finish();
        } else if (mWidgetType == 0) {
            Intent chooseType = new Intent(this, WidgetTypeChooser.class);
            startActivityForResult(chooseType, REQUEST_WIDGET_TYPE);
        }
    }

    /**
     * Shared last step of every success path; the result intent carries the widget id, as the app
     * widget host expects from a configuration activity.
     */
    private void updateWidgetAndFinish(WidgetDatabaseHelper.Entry entry) {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        RemoteViews views = PhotoAppWidgetProvider.buildGridWidget(this, mAppWidgetId, entry);
        manager.updateAppWidget(mAppWidgetId, views);
        setResult(RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result from any step, such as the user backing out, is passed straight back
        // to the host together with the widget id.
        if (resultCode != RESULT_OK) {
            setResult(resultCode,
                    new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
            finish();
        } else {
            if (requestCode == REQUEST_WIDGET_TYPE) {
                setWidgetType(data);
            } else if (requestCode == REQUEST_CHOOSE_ALBUM) {
                // The album picker may return an all-images flag instead of a path; the storage
                // device then defaults to 0 when its extra is absent.
                if (data != null && (data.getStringExtra(KEY_GET_ALL_IMAGE) != null)) {
                    updateShuffle(data.getIntExtra(KEY_STORAGE_DEVICE, 0));
                } else {
                    setChosenAlbum(data);
                }
            } else if (requestCode == REQUEST_GET_PHOTO) {
                setChosenPhoto(data);
            } else {
                // Only the three request codes above are ever started here.
                throw new AssertionError("unknown request: " + requestCode);
            }
        }
    }

    private void setPhotoWidget(Intent data) {
        WidgetDatabaseHelper databaseHelper = new WidgetDatabaseHelper(this);
        try {
            // The picked photo arrives as a URI string and is stored against this widget before
            // the entry is read back.
            String strUri = data.getStringExtra(KEY_SINGLE_IMAGE_URL);
            Uri uri = Uri.parse(strUri);
            databaseHelper.setPhoto(mAppWidgetId, uri, null, 1);
            WidgetDatabaseHelper.Entry entry = databaseHelper.getEntry(mAppWidgetId, 1);
            updateWidgetAndFinish(entry);
        } finally {
            // Runs even if building or updating the widget throws, so the helper is closed on
            // every path.
            databaseHelper.close();
        }
    }

    private void setChosenPhoto(Intent data) {
        setPhotoWidget(data);
    }

    private void setChosenAlbum(Intent data) {
        // With no result intent the album path is null and is stored as such.
        String albumPath = data != null ? data.getStringExtra(PhotoGridScene.GRID_MEDIA_PATH_KEY) : null;

        WidgetDatabaseHelper databaseHelper = new WidgetDatabaseHelper(this);
        try {
            databaseHelper.setWidget(mAppWidgetId, WidgetDatabaseHelper.TYPE_ALBUM, albumPath, 1);
            WidgetDatabaseHelper.Entry entry = databaseHelper.getEntry(mAppWidgetId, 1);
            updateWidgetAndFinish(entry);
        } finally {
            databaseHelper.close();
        }
    }

    private void setWidgetType(Intent data) {
        // A missing extra falls back to the album type; any other value takes the single-image
        // branch.
        mWidgetType = data.getIntExtra(KEY_WIDGET_TYPE, R.id.widget_type_album);
        if (mWidgetType == R.id.widget_type_album) {
            Intent intent = new Intent(this, PhotoMainActivity.class);
            intent.setAction(ACTION_GET_ALBUM_PATH);
            startActivityForResult(intent, REQUEST_CHOOSE_ALBUM);
        } else {
            Intent intent = new Intent(this, PhotoMainActivity.class);
            intent.setAction(ACTION_GET_SINGLE_IMAGE);
            startActivityForResult(intent, REQUEST_GET_PHOTO);
        }
    }

    private void updateShuffle(int storageDeviceId) {
        WidgetDatabaseHelper databaseHelper = new WidgetDatabaseHelper(this);
        try {
            // shuffle over all images of a storage device
            databaseHelper.setWidget(mAppWidgetId, WidgetDatabaseHelper.TYPE_SHUFFLE, String.valueOf(storageDeviceId), 1);
            WidgetDatabaseHelper.Entry entry = databaseHelper.getEntry(mAppWidgetId, 1);
            updateWidgetAndFinish(entry);
        } finally {
            databaseHelper.close();
        }
    }
}
