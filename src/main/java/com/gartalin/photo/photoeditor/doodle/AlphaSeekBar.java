/*
 * Listens to its own changes and turns each progress value into an alpha before passing it on with
 * the fromUser flag; progress 55 reports alpha 200. Tracking start and stop are not passed on.
 */
package com.gartalin.photo.photoeditor.doodle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Transparency bar: progress runs opposite to alpha, so progress 0 is opaque (alpha 255) and the
 * far end is fully transparent.
 */
public class AlphaSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangeListener {
        void onColorChanged(int alpha, boolean fromUser);
    }

    private OnColorChangeListener mListener;

    public AlphaSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(255);
        // Setting another change listener from outside would replace this one and end the alpha
        // callbacks.
        setOnSeekBarChangeListener(this);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mListener != null) {
            mListener.onColorChanged(255 - progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
