/*
 * Serves the rows of a grid widget. onGetViewFactory reads the type and path extras the widget's
 * intent carries, turns a device index into that device's top set path, and hands the MediaSet to
 * a factory. The factory loads every item of the set on create and on each data change, and builds
 * one image cell per item from its thumbnail bytes. One DataManager is shared by all factories.
 */
package com.gartalin.photo.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.photo.R;
import com.gartalin.widget.media.WidgetDatabaseHelper;

import java.util.ArrayList;

/**
 * Lists the photos of a grid widget's album or storage device (the intent PhotoAppWidgetProvider
 * builds) as thumbnails.
 */
public class WidgetService extends RemoteViewsService {
    private static DataManager sDataManager;

    /**
     * Synchronized so that two threads asking at once still create and initialize a single
     * DataManager; initializeSourceMap runs once, before any set is looked up.
     */
    private static synchronized DataManager getDataManager(Context context) {
        if (sDataManager == null) {
            sDataManager = new DataManager(context);
            sDataManager.initializeSourceMap();
        }
        return sDataManager;
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        DataManager dataManager = getDataManager(this);
        String path = intent.getStringExtra(WidgetConfigure.KEY_ALBUM_PATH);
        // For device 1 the set key is 1 | 128 = 129; for device 2 it is 1 | 256 = 257.
        if (intent.getIntExtra(WidgetConfigure.KEY_WIDGET_TYPE, 0) == WidgetDatabaseHelper.TYPE_SHUFFLE) {
            // the whole storage device: images (1) of device dev (64 << dev)
            path = dataManager.getTopSetPath(1 | (64 << Integer.parseInt(path)));
        }
        return new PhotoListFactory(getPackageName(), dataManager.getMediaSet(path));
    }

    private static class PhotoListFactory implements RemoteViewsFactory {
        private final String mPackageName;
        private final MediaSet mMediaSet;
        /**
         * Starts empty, so getCount is 0 until the first load; it is later replaced whole, not
         * filled in place.
         */
        private ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();

        PhotoListFactory(String packageName, MediaSet mediaSet) {
            mPackageName = packageName;
            mMediaSet = mediaSet;
        }

        @Override
        public void onCreate() {
            onDataSetChanged();
        }

        @Override
        public void onDataSetChanged() {
            // an unknown album path lists nothing
            if (mMediaSet != null) {
                mMediaSet.reload();
                // Asks for every item, from index 0 through the count the reloaded set reports.
                mItems = mMediaSet.getMediaItem(0, mMediaSet.getMediaItemCount());
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews views = new RemoteViews(mPackageName, R.layout.appwidget_photo_item);
            // The position is checked because the list may have been replaced between getCount and
            // this call; an item beyond it, or one without thumbnail bytes, gets an empty cell.
            byte[] thumb = position < mItems.size() ? mItems.get(position).getThumbData() : null;
            if (thumb != null) {
                views.setImageViewBitmap(R.id.appwidget_photo_item,
                        BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
            }
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(mPackageName, R.layout.appwidget_loading_item);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public void onDestroy() {
        }
    }
}
