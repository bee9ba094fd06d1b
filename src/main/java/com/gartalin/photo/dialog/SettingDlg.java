/*
 * Builds and shows a settings dialog with three rows: a photo size filter slider, a slideshow
 * interval slider and a slideshow mode radio group. Dragging a slider only updates a pending field
 * in this object, where -1 means untouched, and that row's value text. The OK button copies
 * changed values into the static Photo3DSetting fields and saves them once; a new filter size also
 * clears the WorkContext media list caches and refreshes the scene. The mode radio group instead
 * writes and saves Photo3DSetting at once, so Cancel does not undo it. The constructor needs a
 * PhotoClusterScene and a WorkContext whose GL context is set.
 */
package com.gartalin.photo.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartalin.photo.PhotoClusterScene;
import com.gartalin.photo.R;
import com.gartalin.photo.WorkContext;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.scene.Scene;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SettingDlg {

    private String TAG = "SettingsDialog";
    private WorkContext mWorkContext;
    private PhotoClusterScene mScene;
    private Context mContext;
    private AlertDialog mDialog;
    private ListAdapter mAdapter = null;
    private ListView mListView = null;
    private int mGridviewRadius = -1;
    public static int MAX_RADIUS = 1000;
    /**
     * Filter size in KB at 100% progress; the slider maps 0 to 100 linearly onto 0 to 1024 KB.
     */
    public static final int MAX_FILESIZE = 1024;
    /**
     * Slideshow interval in ms at 100% progress; a drag that lands below 1000 ms is raised to
     * 1000.
     */
    public static final int MAX_SHOWTIME = 20000;  //ms
    /**
     * Pending filter size from a drag. While it is -1 the user has not moved this slider, and OK
     * leaves the stored value alone.
     */
    private float mPhotoFilterSize = -1;	//kb
    /**
     * Pending slideshow interval in ms, following the same -1 rule as mPhotoFilterSize.
     */
    private int mSlideshowTimeout = -1; //ms
    
    public Resources mRes;
    public ArrayList<SettingItem> mSettingItem;
    
    private static final int INVALIDATE_VIEW = 10;
    /**
     * Row positions in mSettingItem. They must follow the order in which the constructor adds the
     * items, because getView and the seek bar listener switch on the position.
     */
    private static final int FILTER_FILESIZE = 0;
    private static final int SLIDESHOW_TIME = 1;
    private static final int SLIDESHOW_MODE = 2;
    
    public SettingDlg(WorkContext workcontext, Scene scene) {
       
        mWorkContext = workcontext;
        // The cast throws ClassCastException for any other Scene type; refreshMediaData is called
        // on this scene when the filter changes.
        mScene = (PhotoClusterScene)scene;
        mContext = mWorkContext.mGlContext.uiContext();
        mRes = mContext.getResources();
        mSettingItem = new ArrayList<SettingItem>();
        SettingItem setFileSize = new SettingItem(
                mRes.getString(R.string.setting_filter_title),
                mRes.getString(R.string.setting_filter_size), null); 
        mSettingItem.add(setFileSize);
        SettingItem setShowTime = new SettingItem(
                mRes.getString(R.string.setting_time_title), 
                mRes.getString(R.string.setting_slideshow_time), null);
        mSettingItem.add(setShowTime);
        // The five-argument constructor fills only the title and the four mode labels and leaves
        // the slider texts null.
        SettingItem setSlideShowMode = new SettingItem(mRes.getString(R.string.slide_show_mode),
        		mRes.getString(R.string.classical_mode), mRes.getString(R.string.float_mode),
        		mRes.getString(R.string.loop_mode),mRes.getString(R.string.fade_in_mode));
        mSettingItem.add(setSlideShowMode);
        
        Log.d(TAG, "GroupManageDialog()");
    }
    /**
     * Adapts mSettingItem to list rows, using one layout for the two slider rows and another for
     * the mode row.
     */
    private final class ListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private Context mContext;
        public  ListAdapter(Context context) {
            mContext = context;            
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mSettingItem.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            SlideShowViewHolder slideshowholder = null;
            // A position outside the item list returns convertView unchanged.
            if(position < mSettingItem.size() && position >= 0)
            {
                // Each new view stores its holder as a tag keyed by its layout id, so the two row
                // kinds keep separate holder slots.
                if (convertView == null) {
                	if(position == SLIDESHOW_MODE) {
                		Log.d("ListAdapter", "(convertView == null) SLIDESHOW_MODE position="+position);
                		convertView = mInflater.inflate(R.layout.setting_adapterview_slideshow_mode, null);
	                    slideshowholder = getViewSlideShowHolder(convertView);
	                    convertView.setTag(R.layout.setting_adapterview_slideshow_mode, slideshowholder);
                	} else {
                		convertView = mInflater.inflate(R.layout.setting_adapterview, null);
	            		holder = getViewHolder(position,  convertView);
	                    convertView.setTag(R.layout.setting_adapterview, holder);	
                	}      
                } else {                    
                	// When no matching holder is found on the recycled view, a fresh view is
                	// inflated and returned instead.
                	if(position == SLIDESHOW_MODE) {
                		Log.d("ListAdapter", "(convertView != null) SLIDESHOW_MODE position="+position);
                		slideshowholder = (SlideShowViewHolder)(convertView.getTag(position));
                		if(slideshowholder == null) {
                			convertView = mInflater.inflate(R.layout.setting_adapterview_slideshow_mode, null);
                			slideshowholder = getViewSlideShowHolder(convertView);
                			convertView.setTag(R.layout.setting_adapterview_slideshow_mode, slideshowholder);
                		}
                	} else {
                		holder = (ViewHolder)(convertView.getTag(position));
                		if(holder == null) {
                			convertView = mInflater.inflate(R.layout.setting_adapterview, null);
                			holder = getViewHolder(position,  convertView);
                			convertView.setTag(R.layout.setting_adapterview, holder);	
                		}
                	}              
                }
                
                // The mode row takes its five labels from the item. Slider rows take the title and
                // left text here and get their value text in the switch below.
                if(position == SLIDESHOW_MODE) {
                	slideshowholder.mSlideshowMode.setText(mSettingItem.get(position).mStrTitle);
                	slideshowholder.mClassicalMode.setText(mSettingItem.get(position).mClassicalMode);
                	slideshowholder.mFloatMode.setText(mSettingItem.get(position).mFloatMode);
                	slideshowholder.mLoopMode.setText(mSettingItem.get(position).mLoopMode);
                	slideshowholder.mFadeInMode.setText(mSettingItem.get(position).mFadeInMode);
                } else {
                	holder.mTitle.setText(mSettingItem.get(position).mStrTitle);
                	holder.mLeftText.setText(mSettingItem.get(position).mStrleftText);
                
                	switch(position)
                	{
                	case FILTER_FILESIZE:
                		// The stored setting is shown only while no drag value is pending. After a
                		// drag the listener has already written the text, so a rebind does not
                		// replace it with the stored value.
                		if(mPhotoFilterSize < 0)
                		{
                			float fval = Photo3DSetting.mPhotoFilterSize;
                			// Example: a stored 256 KB gives progress 256/1024*100 = 25 and the
                			// text "256 KB".
                			int progress = (int)(fval/MAX_FILESIZE*100.0f);
                			holder.mSeekBar.setProgress(progress);
                			Log.i(TAG, "first set FILTER_FILESIZE="+fval);
                			String valStr = String.format("%d KB", (int)fval);
                			holder.mRightText.setText(valStr);
                		}
                		break;
                	case SLIDESHOW_TIME:
                		if(mSlideshowTimeout < 0)
                		{
                			// Example: a stored 5000 ms gives progress 5000/20000*100 = 25 and the
                			// text "5.0", which is seconds rounded half-up to one decimal.
                			float fval = Photo3DSetting.mSlideshowTimeout/1000.0f;
                			int progress = (int)(Photo3DSetting.mSlideshowTimeout/((float)MAX_SHOWTIME)*100.0f);
                			holder.mSeekBar.setProgress(progress);
                			BigDecimal bitval = new BigDecimal(fval);
                			String valStr = bitval.setScale(1,BigDecimal.ROUND_HALF_UP).toString();
                			holder.mRightText.setText(valStr);
                		}                    
                		break;
                	}        
                }                     
            }
            return convertView;
        }
        public ViewHolder getViewHolder(int position, View convertView) { 
        	final ViewHolder holder = new ViewHolder();
        	holder.mTitle = (TextView)convertView.findViewById(R.id.adap_title);
            holder.mLeftText = (TextView)convertView.findViewById(R.id.left_text);
            holder.mRightText = (TextView)convertView.findViewById(R.id.right_text);
            holder.mSeekBar = (SeekBar)convertView.findViewById(R.id.seekbar);
            // A max of 100 makes progress a percentage of MAX_FILESIZE or MAX_SHOWTIME.
            holder.mSeekBar.setMax(100);
            holder.mSeekBar.setFocusable(true);
            holder.mSeekBar.setClickable(true);
            holder.mTitle.setFocusable(false);
            holder.mLeftText.setFocusable(false);
            holder.mRightText.setFocusable(false);
            // The holder tag and the position used as view id let the one listener find which row
            // moved and which value text to update.
            holder.mSeekBar.setTag(holder);
            holder.mSeekBar.setId(position);
            holder.mSeekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            
                        }
                        
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            
                        }
                        
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser) {
                        	// Only user drags count, so the setProgress calls made in getView
                        	// never create pending values.
                        	if(fromUser) {
                        		int position = seekBar.getId();
                        		ViewHolder holder = (ViewHolder)(seekBar.getTag());
                        		String valStr;
                        		switch (position) 
                                {
                        		case FILTER_FILESIZE: 
                        			// Example: progress 50 gives 50/100*1024 = 512 KB.
                        			mPhotoFilterSize = (progress/100.0f*MAX_FILESIZE);                            
                        			valStr = String.format("%d KB", (int)mPhotoFilterSize);

                        			holder.mRightText.setText(valStr);
                        			break;
                        		case SLIDESHOW_TIME: {
                            
	                        		// snap the progress to steps of 2.5%
	                        		float avgVal = 2.5f;
	                        		// Example: progress 37 gives mod 2.0, which is over 1.25, so
	                        		// it rounds up to 37.5, a timeout of 7500 ms shown as "7.5".
	                        		// Progress 3 gives mod 0.5, which rounds down to 2.5, that is
	                        		// 500 ms.
	                        		float mod = progress%avgVal;
	                        		float average;
	                        		if(0 != mod)
	                        		{
	                        			if(mod > (avgVal/2))
	                        				average = progress+avgVal-mod;
	                        			else
	                        				average = progress-mod;
	                        		}
	                        		else
	                        		{
	                        			average = progress;
	                        		}  
	                        		float fval = average/100.0f;
                            	
	                        		mSlideshowTimeout = (int)(fval*MAX_SHOWTIME);
	                        		// Raises anything below one second to 1000 ms, so the 500 ms
	                        		// above becomes 1000 and shows "1.0".
	                        		mSlideshowTimeout = (mSlideshowTimeout<1000) ? 1000 : mSlideshowTimeout;
	                        		fval = mSlideshowTimeout/1000.0f;	                          
	                        		valStr = new BigDecimal(fval).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
	                        		holder.mRightText.setText(valStr);
                                }
                                	break;
	                        	default:
	                        		break;
                        	}
                        	}                            
                        }
                    }
            );
            return holder;
        }
        
        /**
         * Builds the mode row's holder and checks the radio button matching
         * Photo3DSetting.mSlideShowMode, which stores the chosen button's view id.
         */
        public SlideShowViewHolder getViewSlideShowHolder(final View convertView) {
        	final SlideShowViewHolder slideshowholder = new SlideShowViewHolder();
        	slideshowholder.mRadioGroup = (RadioGroup)convertView.findViewById(R.id.radioGroup);
            slideshowholder.mClassicalMode = (RadioButton)convertView.findViewById(R.id.classicalMode);
            slideshowholder.mFloatMode = (RadioButton)convertView.findViewById(R.id.floatMode);
            slideshowholder.mLoopMode = (RadioButton)convertView.findViewById(R.id.loopMode);
            slideshowholder.mFadeInMode = (RadioButton)convertView.findViewById(R.id.fadeIn);
            slideshowholder.mSlideshowMode = (TextView)convertView.findViewById(R.id.slideshowMode);
            slideshowholder.mRadioGroup.setOnCheckedChangeListener(
            		new RadioGroup.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							Log.i(TAG, "checkedId="+checkedId);
							// Each change is written and saved at once, outside the OK and Cancel
							// handling.
							Photo3DSetting.mSlideShowMode = checkedId;
							Photo3DSetting.save(mContext);
						}
					});
            switch(Photo3DSetting.mSlideShowMode) {
            case R.id.classicalMode:
            	slideshowholder.mClassicalMode.setChecked(true);
            	break;
            case R.id.floatMode:
            	slideshowholder.mFloatMode.setChecked(true);
            	break;
            case R.id.loopMode:
            	slideshowholder.mLoopMode.setChecked(true);
                break;
            case R.id.fadeIn:
            	slideshowholder.mFadeInMode.setChecked(true);
                break;
            // An unknown stored id falls back to the classical mode button.
            default:
            	slideshowholder.mClassicalMode.setChecked(true);
            	break;
            }
            return slideshowholder;
        }
    }
    
    public static final class ViewHolder
    {
        public SeekBar mSeekBar;
        public TextView mTitle;
        public TextView mLeftText;
        public TextView mRightText;
    }
    
    public static final class SlideShowViewHolder {
    	public RadioGroup mRadioGroup;
        public RadioButton mClassicalMode;
        public RadioButton mFloatMode;
        public RadioButton mLoopMode;
        public RadioButton mFadeInMode;
        public TextView mSlideshowMode;	
    }
    
    /**
     * Holds the texts for one row. The three-string constructor serves the slider rows and the
     * five-string one serves the mode row.
     */
    public static final class SettingItem
    {
        public String mStrTitle;
        public String mStrleftText;
        public String mStrRightText;
        public String mClassicalMode;
        public String mFloatMode;
        public String mLoopMode;
        public String mFadeInMode;
        
        SettingItem(String strTitle, String strLeftText, String strRightText)
        {
            mStrTitle = strTitle;
            mStrleftText = strLeftText;
            mStrRightText = strRightText;
        }
        
        SettingItem(String strTitle, String classicalMode, String floatMode, String loopMode, String fadeIn) {
        	mStrTitle = strTitle;
        	mClassicalMode = classicalMode;
        	mFloatMode = floatMode;
        	mLoopMode = loopMode;
        	mFadeInMode = fadeIn;
        }
    }
    
    /**
     * Builds a new adapter and dialog on each call and returns the shown dialog. mDialog is kept
     * so the button handlers can dismiss it.
     */
    public AlertDialog showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getResources().getString(R.string.setting_dialog_title));
 
        LayoutInflater layout = LayoutInflater.from(mContext);
        View view = layout.inflate(R.layout.settings_layout, null); 
        mListView = (ListView)(view.findViewById(R.id.list));
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setCacheColorHint(0);
        mAdapter = new ListAdapter(mContext);
        mListView.setAdapter(mAdapter);  
        builder.setPositiveButton(R.string.btn_ok,
                               new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean isRefreshView = false;
                boolean isChange = false;

                // A value is applied only if a drag set it (not -1) and it differs from the stored
                // one.
                if(mPhotoFilterSize >= 0 &&
                        mPhotoFilterSize != Photo3DSetting.mPhotoFilterSize)
                {
                    Photo3DSetting.mPhotoFilterSize = mPhotoFilterSize;                       
                    Log.d(TAG, "save  mPhotoFilterSize="+Photo3DSetting.mPhotoFilterSize); 
                    // clear data cache           
                    mWorkContext.mMediaItemListCache.clear();
                    mWorkContext.mMediaItemClusterCache.clear();
                    // The caches are emptied before refreshMediaData so the refresh does not reuse
                    // lists built under the old size.
                    mScene.refreshMediaData();                  
                    isChange = true;
                    isRefreshView = true;
                }

                // A new interval is saved but triggers no data refresh.
                if(mSlideshowTimeout >= 0 && 
                        mSlideshowTimeout != Photo3DSetting.mSlideshowTimeout)
                {
                    Photo3DSetting.mSlideshowTimeout = mSlideshowTimeout;                       
                    Log.d(TAG, "save mSlideshowTimeout="+Photo3DSetting.mSlideshowTimeout);                    
                    isChange = true;
                }
                
                // Photo3DSetting.save runs at most once per click, and only if a setting changed.
                if(isChange) {
                	Photo3DSetting.save(mContext);
                }
                mDialog.dismiss();                
            }           
        });

        builder.setNegativeButton(R.string.btn_cancel,
                               new DialogInterface.OnClickListener() {
            @Override 
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only dismisses; pending drag values stay in this object's fields.
                mDialog.dismiss();
            }
        });
        mListView.setSelected(true);
        mDialog = builder.create(); 
        // The list view is attached after create, on the dialog itself.
        mDialog.setView(view);
        mDialog.show();
        return mDialog;
    }
}
