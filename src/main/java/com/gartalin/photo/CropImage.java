package com.gartalin.photo;

/** Placeholder until the crop issue lands; replaced by the real CropImage on merge. */
public class CropImage extends android.app.Activity {
}
