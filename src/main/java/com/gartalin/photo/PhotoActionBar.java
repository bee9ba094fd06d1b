/*
 * Wraps the activity's action bar with null-guarded title helpers and two custom views built from
 * grid_toobar: a pair of spinners set up by showClusterMenu, or the progress strip alone set by
 * addProgressBar. The left spinner picks a storage device and the right one a grouping mode, and
 * changes go out through the ClusterRunner given to setClusterMenuCallback. Device ids are fixed
 * at 0 internal, 1 SD and 2 USB, while spinner positions close up when there is no SD card, so
 * both directions translate between them. mCurrentIndex and mCurrentDevIndex hold the last values
 * reported, so re-selecting the same entry fires no callback.
 */
package com.gartalin.photo;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.SystemProperties;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.gartalin.util.WmtSetting;

import java.util.ArrayList;

public class PhotoActionBar implements ActionBar.OnNavigationListener{
    /**
     * doCluster gets the mode position from the right spinner; changedDevices gets a device id 0
     * to 2 from the left one.
     */
    public interface ClusterRunner {
        void doCluster(int id);
        void changedDevices(int id);
    }
    
    private static final String TAG = "PhotoActionBar";
    private static final boolean DEBUG = true;

    private PhotoMainActivity mActivity;
    private ActionBar mActionBar;
    private Spinner mLocationSpinner;
    private Spinner mActionSpinner;
    private View    mCustomView;
    private ArrayAdapter<String> mLocationAdapter;
    private ArrayAdapter<String> mModeAdapter;
    /**
     * Both start at 0 in the constructor, so an initial selection at position 0 reports nothing.
     */
    private int mCurrentIndex = -1;
    private int mCurrentDevIndex = -1;
    private final String[] mModeString;
    private final ArrayList<String> mLocationString = new ArrayList<String>();
    /**
     * Read once when the class loads; the device list built from them does not change afterwards.
     */
    private static boolean mHasExtStorage = WmtSetting.hasExtStorage();
    private static boolean mHasExtSdcard = WmtSetting.hasExtSdcard();
    private ClusterRunner mClusterRunner;
    /**
     * Set by showClusterMenu and not read elsewhere in this class.
     */
    private boolean mIsCreateClusterMenu;

    public PhotoActionBar(PhotoMainActivity activity) {
        mActivity = activity;
        mActionBar = mActivity.getActionBar();
        mCurrentIndex = 0;
        mCurrentDevIndex = 0;
        mIsCreateClusterMenu = false;
        Resources res = mActivity.getResources();
        // The product model property chooses between two labels for the internal-storage entry.
        boolean isSmartfren = SystemProperties.get("ro.product.model", "").contains("Smartfren");
        if (isSmartfren) {
            mLocationString.add(res.getString(R.string.dev_rom1));
        } else {
        mLocationString.add(res.getString(R.string.dev_rom));
        }
        // The list is either [internal, SD, USB] or [internal, USB]; the location listener maps
        // positions back to ids.
        if(mHasExtSdcard) {
            mLocationString.add(res.getString(R.string.dev_sd));
        }
        mLocationString.add(res.getString(R.string.dev_usb));
        // Array index is the mode position passed to doCluster; the order is albums, times,
        // locations, people, tags.
        mModeString = new String[5];
        mModeString[0] = res.getString(R.string.albums);
        mModeString[2] = res.getString(R.string.locations);
        mModeString[1] = res.getString(R.string.times);
        mModeString[3] = res.getString(R.string.people);
        mModeString[4] = res.getString(R.string.tags);

    }

    public void setTitle(String string) {
        if(mActionBar != null) {
            mActionBar.setTitle(string);
        }
    }
    
    public void setTitle(int id) {
        if(mActionBar != null) {
            mActionBar.setTitle(id);
        }
    }
    
    public void setSubtitle(String string) {
        if(mActionBar != null) {
            mActionBar.setSubtitle(string);
        }
    }
    
    public void setNavigationMode(int navigationMode) {
        if(mActionBar != null) {
            mActionBar.setNavigationMode(navigationMode);
        }
    }
    
    public int getHeight() {
        return mActionBar != null ? mActionBar.getHeight() : 0;
    }
    
    public ActionBar getActionBar() {
        return mActionBar;
    }
    
    public void setShowCustomView(boolean isShow) {
        if (isShow) {
            mActionBar.setDisplayShowCustomEnabled(true);
         }else {
            mActionBar.setDisplayShowCustomEnabled(false);
         }
    }
    
    public boolean getShowProgressBar() {
        // True whenever any custom view is shown, not only the progress strip.
        return (mActionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0 ;
    }

    
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Returning false reports the event as unhandled.
        return false;
    }
    
    private boolean createClusterMenu() {
        // A fresh view and new spinners are made on each call, while the adapters are built once
        // and reused.
        mCustomView = mActivity.getLayoutInflater().inflate(R.layout.grid_toobar, null);
        if (mLocationAdapter == null) {
            mLocationAdapter =  new ArrayAdapter<String>(mActivity, R.layout.simple_spinner_item, mLocationString);
            mLocationAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        }
        if (mModeAdapter == null) {
            mModeAdapter = new ArrayAdapter<String>(mActivity, R.layout.simple_spinner_item, mModeString);
            mModeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        }    
        LinearLayout spinnerLayout = (LinearLayout) mCustomView.findViewById(R.id.spinner_layout);
        mLocationSpinner = (Spinner) spinnerLayout.findViewById(R.id.spinner1);
        mActionSpinner = (Spinner) spinnerLayout.findViewById(R.id.spinner2);
        mLocationSpinner.setAdapter(mLocationAdapter);
        // Without external storage the device choice is hidden and forced to internal storage at
        // position 0.
        if(!mHasExtStorage) {
            mLocationSpinner.setVisibility(View.GONE);
            if(mLocationSpinner.getSelectedItemPosition()!= 0){
              mLocationSpinner.setSelection(0);
            }
        }
        mActionSpinner.setAdapter(mModeAdapter);
        mLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                // Without external storage the spinner stays hidden.
                if (mHasExtStorage) {
                    parent.setVisibility(view.VISIBLE);
                }
                int realPos = position;
                // Without an SD card the second entry is the USB disk
                if(!mHasExtSdcard && realPos==1) {
                    realPos = 2;
                }
                // The index is only stored when a runner exists, so a change made before the
                // callback is set is reported later. Example: with no SD card, position 1 becomes
                // id 2 and changedDevices(2) runs.
                if (realPos != mCurrentDevIndex) {
                    if (mClusterRunner != null) {
                        mCurrentDevIndex = realPos;
                        mClusterRunner.changedDevices(mCurrentDevIndex);
                    }
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              
              @Override
              public void onItemSelected(AdapterView<?> parent, View view, int position,
                      long id) {
                    parent.setVisibility(view.VISIBLE);
                    // The position passes straight through as the mode index.
                    if (position != mCurrentIndex) {
                        if (mClusterRunner != null) {
                            mCurrentIndex = position;
                            mClusterRunner.doCluster(mCurrentIndex);
                        }
                    }

              }
              
              @Override
              public void onNothingSelected(AdapterView<?> parent) {
              }
          });
      mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
              ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
      return true;
    }
    
    public void addProgressBar() {
        // The layout root must be a RelativeLayout for this cast; progress_layout is removed from
        // it because a view that still has a parent cannot be set as the custom view.
        ViewGroup customView = (RelativeLayout)mActivity.getLayoutInflater().inflate(R.layout.grid_toobar, null);
        View progress_view = customView.findViewById(R.id.progress_layout);
        customView.removeView(progress_view);
        // Replaces any spinner view set by showClusterMenu.
        mActionBar.setCustomView(progress_view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT)); 
    }


    public void showClusterMenu(int currentDeviceIndex, int currentIndex) {
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setDisplayShowTitleEnabled(false);
    
        // Maps device id to spinner position: with no SD card, id 2 becomes position 1; otherwise
        // the id is used as is.
        int pos =0;
        // Without an SD card the USB disk is the second entry
        if(!mHasExtSdcard && currentDeviceIndex ==2) {
            pos = 1;
        }else {
            pos = currentDeviceIndex;
        }
        // Must run before the selections below, since it creates the spinners they act on.
        mIsCreateClusterMenu = createClusterMenu();
        // If these match mCurrentDevIndex and mCurrentIndex, the listeners forward nothing.
        mLocationSpinner.setSelection(pos);
        mActionSpinner.setSelection(currentIndex);
        mActionBar.setDisplayShowCustomEnabled(true);
    }
    
    public void setClusterMenuCallback(ClusterRunner runner) {
        mClusterRunner = runner;
    }
    
    public void setSelectedAction(int id) {
        // Takes a spinner position; for modes it equals the mode index.
        mActionSpinner.setSelection(id);
    }
    
    public void setSelectedDevices(int id) {
        // Takes a spinner position, not a device id, so without an SD card USB is position 1.
        mLocationSpinner.setSelection(id);
    }
}
