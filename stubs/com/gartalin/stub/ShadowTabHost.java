/*
 * Stand-in for the device's own TabHost, which Robolectric replaces: its ShadowTabHost builds no
 * tab views and looks the TabWidget up in the activity, not in the dialog that holds the TabHost,
 * so the photo editor's brush and title dialogs fail. This shadow and its TabSpec shadow let
 * TabHost and TabSpec run their own framework code.
 */
package com.gartalin.stub;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowTabSpec {
    }
}
