/*
 * Owns the doodle overlay's life: initialize wires the doodle button, openDoodle inflates the tool
 * into the photo view's parent and registers it with the PhotoEditor context, and closeDoodle,
 * reached through exit, rasterizes the doodles, removes the overlay and pushes the layer onto the
 * FilterStack. mDoodleTool is the only state; non-null means the tool is open. The context must be
 * a PhotoEditor holding a photo_view.
 */
package com.gartalin.photo.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gartalin.photo.R;
import com.gartalin.photo.photoeditor.doodle.DoodleView;

/**
 * The bar of effects under the photo. Its effect is the doodle tool: doodle_button lays the
 * layout photoeditor_doodle_view (a DoodleView and its tool panel) over the photo and hands the
 * view to the editor. Leaving the tool draws the doodles into a layer of the photo's size, which
 * goes onto the filter stack, so Save keeps them and undo takes them off again.
 */
public class EffectsBar extends LinearLayout {

    /**
     * Tool-panel buttons that share one click listener, which dispatches on the view id.
     */
    private static final int[] DOODLE_BUTTONS = {
            R.id.doodle_move_button, R.id.doodle_brush_button, R.id.doodle_balloon_button,
            R.id.doodle_title_button, R.id.doodle_sticker_button, R.id.doodle_clear_button};

    private FilterStack mFilterStack;
    // The open doodle tool, or null.
    private View mDoodleTool;

    public EffectsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run after the bar's children exist and before the doodle button is tapped.
     */
    public void initialize(FilterStack filterStack) {
        mFilterStack = filterStack;
        findViewById(R.id.doodle_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a tool is open, so at most one overlay exists.
                if (mDoodleTool == null) {
                    openDoodle();
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Set on the button itself, since disabling a ViewGroup does not disable its children.
        findViewById(R.id.doodle_button).setEnabled(enabled);
    }

    /**
     * Closes the open tool, if any, then runs afterExit (which may be null). Returns true when a
     * tool was closed.
     */
    public boolean exit(Runnable afterExit) {
        // Read before closeDoodle, which sets mDoodleTool back to null.
        boolean closed = mDoodleTool != null;
        if (closed) {
            closeDoodle();
        }
        if (afterExit != null) {
            afterExit.run();
        }
        return closed;
    }

    /**
     * Shows or hides the open tool's button panel.
     */
    public void updateEffectToolPanelState() {
        if (mDoodleTool != null) {
            View panel = mDoodleTool.findViewById(R.id.fullscreen_effect_tool);
            // INVISIBLE rather than GONE keeps the panel's layout space.
            panel.setVisibility(panel.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
        }
    }

    private void openDoodle() {
        final PhotoEditor editor = (PhotoEditor) getContext();
        PhotoView photoView = (PhotoView) editor.findViewById(R.id.photo_view);
        ViewGroup frame = (ViewGroup) photoView.getParent();
        // Inflated against the frame only for its layout params; added afterwards as the last
        // child, so it draws after the photo view.
        mDoodleTool = LayoutInflater.from(editor).inflate(R.layout.photoeditor_doodle_view, frame,
                false);
        final DoodleView doodle = (DoodleView) mDoodleTool.findViewById(
                R.id.fullscreen_doodle_effect);
        // The doodle view needs the on-screen photo rectangle and the pixel size of the currently
        // shown, already filtered photo.
        doodle.setPhotoBounds(photoView.getPhotoBounds(), photoView.getPhoto().getWidth(),
                photoView.getPhoto().getHeight());
        frame.addView(mDoodleTool);
        editor.setDoodleView(doodle);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.doodle_move_button:
                        doodle.onMenuPaint(false);
                        break;
                    case R.id.doodle_brush_button:
                        doodle.onMenuPaint(true);
                        // Brush, title and sticker all reset the editor's selected position to 0
                        // before opening their dialog.
                        editor.setSelectPosition(0);
                        editor.showDialog(PhotoEditor.DIALOG_ID_BRUSH);
                        break;
                    case R.id.doodle_balloon_button:
                        doodle.onMenuBalloon();
                        break;
                    case R.id.doodle_title_button:
                        editor.setSelectPosition(0);
                        editor.showDialog(PhotoEditor.DIALOG_ID_TITLE);
                        break;
                    case R.id.doodle_sticker_button:
                        editor.setSelectPosition(0);
                        editor.showDialog(PhotoEditor.DIALOG_ID_STICKER);
                        break;
                    case R.id.doodle_clear_button:
                        doodle.onMenuClear();
                        break;
                }
            }
        };
        for (int id : DOODLE_BUTTONS) {
            mDoodleTool.findViewById(id).setOnClickListener(listener);
        }
    }

    private void closeDoodle() {
        PhotoEditor editor = (PhotoEditor) getContext();
        PhotoView photoView = (PhotoView) editor.findViewById(R.id.photo_view);
        DoodleView doodle = (DoodleView) mDoodleTool.findViewById(R.id.fullscreen_doodle_effect);
        Bitmap layer = null;
        // A layer is made only when isMenuClearNull reports false and a photo exists to size it
        // by; otherwise nothing is pushed.
        if (!doodle.isMenuClearNull() && photoView.getPhoto() != null) {
            layer = Bitmap.createBitmap(photoView.getPhoto().getWidth(),
                    photoView.getPhoto().getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(layer);
            Matrix matrix = new Matrix();
            // Maps the on-screen photo rectangle onto the whole layer, so doodles drawn in view
            // coordinates land on photo pixels; a 4000-pixel-wide photo shown 1000 pixels wide is
            // scaled by 4.
            matrix.setRectToRect(photoView.getPhotoBounds(),
                    new RectF(0, 0, layer.getWidth(), layer.getHeight()), Matrix.ScaleToFit.FILL);
            canvas.concat(matrix);
            doodle.drawDoodle(canvas, new Paint(Paint.ANTI_ALIAS_FLAG));
        }
        // getDoodles empties the view and releases the sticker rasters.
        doodle.getDoodles();
        doodle.deinit();
        ((ViewGroup) mDoodleTool.getParent()).removeView(mDoodleTool);
        mDoodleTool = null;
        editor.setDoodleView(null);
        if (layer != null) {
            // pushFilter clears the redo list and redraws, so the baked doodles become one
            // undoable edit.
            mFilterStack.pushFilter(layer);
        }
    }
}
