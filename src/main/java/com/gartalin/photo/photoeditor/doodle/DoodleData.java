/*
 * Mutable float holder for an origin point plus width and height.
 */
package com.gartalin.photo.photoeditor.doodle;

public class DoodleData {

    public static final String TAG = "DoodleData";
    public float mX0;
    public float mY0;
    public float mWidth;
    public float mHeight;
}
