/*
 * Holds the grid and photo tile sizes. A static initializer reads the hw.hdmi.plugin system
 * property once and enlarges the photo and title sizes when it equals 1.
 */
package com.gartalin.photo;

import android.os.SystemProperties;

public class Config {
    public static final int PHOTOGS_GRID_WIDTH = 200;
    public static final int PHOTOGS_GRID_HEIGHT = 200;
    public static int PHOTOGS_WIDTH = 192;
    public static int PHOTOGS_HEIGHT = 200;
    public static int TITLE_HEIGHT = 20;
    static {
        String hdmiPlugInStr = SystemProperties.get("hw.hdmi.plugin", "0");
        // A non-numeric property value makes Integer.valueOf throw here.
        if((Integer.valueOf(hdmiPlugInStr)) == 1){
            PHOTOGS_WIDTH = 288;
            PHOTOGS_HEIGHT = 300;
            TITLE_HEIGHT = 28;
        }
    }
}
