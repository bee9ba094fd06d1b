/*
 * Sorts a media list in place by name, date or dominant colour index, as chosen by
 * Photo3DSetting.mSortMode.
 */
package com.gartalin.photo;

import android.util.Log;

import com.gartalin.data.MediaItem;
import com.gartalin.photo.tool.Photo3DSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class MediaItemListManager {
    private static final String TAG = "MediaItemListManager";



    /**
     * A null list is logged and ignored; mode 0 sorts by name, 1 by time, 2 by colour, and any
     * other value leaves the order unchanged. Collections.sort is stable, so equal keys keep their
     * relative order.
     */
    public static void sortMediaItem(ArrayList<MediaItem> list, int sortMode){
        if (list == null) {
            Log.d(TAG, "list == null return");
            return;
        }

        if (list.size() > 0) {
            switch (Photo3DSetting.mSortMode) {
                case 0:
                    sortByName(list);
                    break;
                case 1:
                    sortByTime(list);
                    break;
                case 2:
                    sortByColor(list);
                    break;
            }
        }
    }

    /**
     * Ascending by display name, ignoring case.
     */
    private static void sortByName(ArrayList<MediaItem> list) {
        Collections.sort(list, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem obj1, MediaItem obj2) {
                return obj1.getDisplayName().compareToIgnoreCase(obj2.getDisplayName());
            }
        });
    }

    /**
     * Newest first: larger getDateInMs values sort earlier.
     */
    private static void sortByTime(ArrayList<MediaItem> list) {
        Collections.sort(list, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem obj1, MediaItem obj2) {
                return obj1.getDateInMs() < obj2.getDateInMs() ? 1 : obj1.getDateInMs() > obj2.getDateInMs() ? -1 : 0;
            }
        });
    }

    /**
     * Descending by getColorMajorIndex, so the highest index comes first.
     */
    private static void sortByColor(ArrayList<MediaItem> list) {
        Collections.sort(list, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem obj1, MediaItem obj2) {
                return obj1.getColorMajorIndex() < obj2.getColorMajorIndex() ? 1 : obj1.getColorMajorIndex() > obj2.getColorMajorIndex() ? -1: 0;
            }
        });
    }

}
