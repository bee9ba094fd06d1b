/*
 * Keeps two layer lists, applied and redo, plus a source photo. Every change runs update, which
 * draws the applied layers over a mutable copy of the source, shows the result in the PhotoView
 * and reports undo and redo availability to the listener. Undo and redo move the last layer
 * between the lists; a new layer clears redo. The done callbacks run before each method returns.
 * The layers persist through the Bundle, the source does not and must be set again after every
 * resume.
 */
package com.gartalin.photo.photoeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * The edits applied to the photo, in order, with the undone ones kept for redo. Each filter is a
 * transparent layer of the photo's size (the doodles baked by the doodle tool); the output is the
 * source with every applied layer drawn over it. The stacks survive recreation as PNG bytes.
 */
public class FilterStack {

    public interface StackListener {
        void onStackChanged(boolean canUndo, boolean canRedo);
    }

    private static final String APPLIED_KEY = "applied_filters";
    private static final String REDO_KEY = "redo_filters";

    private final PhotoView mPhotoView;
    private final StackListener mListener;
    /**
     * Oldest first; drawing in this order puts later layers on top.
     */
    private final ArrayList<Bitmap> mApplied = new ArrayList<Bitmap>();
    /**
     * The last element is the most recently undone layer, the one redo brings back.
     */
    private final ArrayList<Bitmap> mRedo = new ArrayList<Bitmap>();
    private Bitmap mSource;
    /**
     * Either mSource itself when no layer is applied, or a composited copy; only the copy is ever
     * drawn into.
     */
    private Bitmap mOutput;

    public FilterStack(PhotoView view, StackListener l, Bundle savedInstanceState) {
        mPhotoView = view;
        mListener = l;
        if (savedInstanceState != null) {
            // Only the layers are restored here; the photo arrives later through setPhotoSource.
            load(savedInstanceState, APPLIED_KEY, mApplied);
            load(savedInstanceState, REDO_KEY, mRedo);
        }
    }

    /**
     * Sets (or sets again, on every resume) the photo the filters apply to.
     */
    public void setPhotoSource(Bitmap src, OnDoneCallback done) {
        mSource = src;
        // Recomposites every layer, including ones restored from the Bundle, over the new source.
        update();
        done.onDone();
    }

    /**
     * Applies a new layer; the undone layers can no longer be redone.
     */
    public void pushFilter(Bitmap layer) {
        mApplied.add(layer);
        mRedo.clear();
        update();
    }

    public void undo(OnDoneCallback done) {
        if (!mApplied.isEmpty()) {
            mRedo.add(mApplied.remove(mApplied.size() - 1));
            update();
        }
        done.onDone();
    }

    public void redo(OnDoneCallback done) {
        if (!mRedo.isEmpty()) {
            mApplied.add(mRedo.remove(mRedo.size() - 1));
            update();
        }
        done.onDone();
    }

    public void getOutputBitmap(OnDoneBitmapCallback done) {
        done.onDone(mOutput);
    }

    public void saveStacks(Bundle outState) {
        save(outState, APPLIED_KEY, mApplied);
        save(outState, REDO_KEY, mRedo);
    }

    /**
     * The photo is let go while paused; openPhoto sets it again after onResume.
     */
    public void onPause() {
        mSource = null;
        mOutput = null;
        mPhotoView.setPhoto(null);
    }

    public void onResume() {
    }

    private void update() {
        mOutput = mSource;
        if (mSource != null && !mApplied.isEmpty()) {
            // Drawing on a copy keeps mSource untouched, so undo can recomposite from it.
            mOutput = mSource.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(mOutput);
            Rect dst = new Rect(0, 0, mOutput.getWidth(), mOutput.getHeight());
            for (Bitmap layer : mApplied) {
                // A null source rectangle and dst covering the whole output stretch each layer to
                // the photo's size; a 2000x1500 layer over a 1000x750 photo is drawn at half
                // scale.
                canvas.drawBitmap(layer, null, dst, null);
            }
        }
        mPhotoView.setPhoto(mOutput);
        // Runs on every update, setPhotoSource included, so the buttons are refreshed on each
        // resume.
        mListener.onStackChanged(!mApplied.isEmpty(), !mRedo.isEmpty());
    }

    private static void save(Bundle outState, String key, ArrayList<Bitmap> stack) {
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        for (Bitmap layer : stack) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG keeps the layers' transparency and ignores the quality value.
            layer.compress(Bitmap.CompressFormat.PNG, 100, out);
            list.add(out.toByteArray());
        }
        // Stored as an ArrayList of byte arrays, which is Serializable.
        outState.putSerializable(key, list);
    }

    @SuppressWarnings("unchecked")
    private static void load(Bundle state, String key, ArrayList<Bitmap> stack) {
        ArrayList<byte[]> list = (ArrayList<byte[]>) state.getSerializable(key);
        if (list != null) {
            for (byte[] png : list) {
                // Decoded in saved order, so the stacking order survives.
                stack.add(BitmapFactory.decodeByteArray(png, 0, png.length));
            }
        }
    }
}
