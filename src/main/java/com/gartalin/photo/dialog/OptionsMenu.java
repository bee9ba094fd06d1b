/*
 * Shows a single-choice list dialog of either share actions (send, turn left, turn right) or
 * grouping choices. It reports the picked row to a listener as a fixed action index, not as a row
 * position. The rows and their index map are rebuilt from the option type and current cluster type
 * each time showPopupMenu runs, so setClusterType must be called first. The item click translates
 * the position, notifies the listener and dismisses the dialog.
 */
package com.gartalin.photo.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gartalin.photo.R;

import java.util.ArrayList;
import java.util.List;

public class OptionsMenu { 
    private static final String TAG = "OptionsMenu";
	public static final int TYPE_GROUP_BY = 1;
	public static final int TYPE_SHARE_BY = 2;
	
	// this mapping should not be hard coded.
	private ArrayList<ItemData> mItem = null;
    private int mOptionType = 0;
    private int mCurrentClusterType = 0;
	private Context mContext = null;
	private AlertDialog mDialog = null;	
	private IOnOptionMenuClickListener mOnClickListener;
	
	public interface IOnOptionMenuClickListener {
		void onOptionMenuClick(int position, int optionType);
	}

    /**
     * For TYPE_GROUP_BY, the row matching the current cluster type is left out, so later rows
     * shift up. Example: with cluster type 1 the rows are location, faces and tags, with indices
     * 0, 2 and 3. Any option type other than the two constants gives an empty list and an empty
     * map.
     */
    private List<String> getData() {
        List<String> optionList = new ArrayList<String>();
        mItem = new ArrayList<ItemData>();
        if(mOptionType == TYPE_SHARE_BY) {
        	optionList.add(mContext.getResources().getString(R.string.options_send));
        	mItem.add(new ItemData(0));
        	optionList.add(mContext.getResources().getString(R.string.turn_left));
        	mItem.add(new ItemData(1));
        	optionList.add(mContext.getResources().getString(R.string.turn_right));
        	mItem.add(new ItemData(2));
        } else if(mOptionType == TYPE_GROUP_BY) {
        	// offer every grouping except the current cluster type
        	if(mCurrentClusterType != 2) {
        		optionList.add(mContext.getResources().getString(R.string.group_by_location));
        		mItem.add(new ItemData(0));
        	}
        	if(mCurrentClusterType != 1) {
        		optionList.add(mContext.getResources().getString(R.string.group_by_time));
        		mItem.add(new ItemData(1));
        	}
        	if(mCurrentClusterType != 3) {
        		optionList.add(mContext.getResources().getString(R.string.group_by_faces));
        		mItem.add(new ItemData(2));
        	}
        	if(mCurrentClusterType != 4) {
        		optionList.add(mContext.getResources().getString(R.string.group_by_tags));
        		mItem.add(new ItemData(3));
        	}
        }
        return optionList;
    }
		
	public OptionsMenu(Context ct, int typeflag) {
		mContext = ct;
		mOptionType = typeflag;
	}
	
	/**
	 * Must be called before showPopupMenu, because the rows are built when the menu is shown.
	 */
	public void setClusterType(int clusterType) {
		mCurrentClusterType = clusterType;
	}
	
	public void showPopupMenu(IOnOptionMenuClickListener listener) {
		mOnClickListener = listener;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// Any type other than TYPE_SHARE_BY gets the group-by title.
		if(mOptionType == TYPE_SHARE_BY) {
			builder.setTitle(R.string.menu_options);
		} else {
			builder.setTitle(R.string.action_menu_groupby);
		}
		
	    ListView list = new ListView(mContext);
	    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, 
	                 android.R.layout.simple_expandable_list_item_1, getData());
	    list.setAdapter(adapter);
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(mOnClickListener != null) {
					int pos = position;
					// If the map has no entry for the row, the raw row position is passed instead.
					if(mItem.size() > position)
						pos = mItem.get(position).index;
					mOnClickListener.onOptionMenuClick(pos, mOptionType);
				}
				// The dialog is dismissed even when no listener was set.
				mDialog.dismiss();
			}
	    });
	    builder.setView(list);
	    list.setSelected(true);
	    mDialog = builder.create(); 
	    mDialog.show();
	}
	
	static class ItemData {
		int index;
		ItemData(int i) {
			index = i;
		}
	}

}
