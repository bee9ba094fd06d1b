/*
 * Hosts the photo editing screen. It loads the photo named by an EDIT intent into a FilterStack
 * and wires action bar buttons to runnables for undo, redo, save, share, back, edit and hide.
 * While a DoodleView is attached through setDoodleView, undo, redo and an edit popup act on doodle
 * objects instead. The popup turns the chosen item into a tab index in mSelectPosition, then
 * showDialog builds one of four managed dialogs. Their seek bar, tab and colour callbacks write
 * into shared size and colour fields, which OK copies onto the current object.
 */
package com.gartalin.photo.photoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.gartalin.photo.R;
import com.gartalin.photo.photoeditor.doodle.AlphaSeekBar;
import com.gartalin.photo.photoeditor.doodle.BalloonObject;
import com.gartalin.photo.photoeditor.doodle.ColorPickerView;
import com.gartalin.photo.photoeditor.doodle.ColorState;
import com.gartalin.photo.photoeditor.doodle.CommandHistoryManager;
import com.gartalin.photo.photoeditor.doodle.CurveView;
import com.gartalin.photo.photoeditor.doodle.DoodleObject;
import com.gartalin.photo.photoeditor.doodle.DoodleView;
import com.gartalin.photo.photoeditor.doodle.PathObject;
import com.gartalin.photo.photoeditor.doodle.StickerObject;
import com.gartalin.photo.photoeditor.doodle.TitleObject;

/**
 * Listens to its own dialogs' seek bars and tab hosts, to the doodle view's object changes and to
 * its command history. Because one listener serves every dialog, those callbacks must use
 * mDialogId or the seek bar id to tell the sources apart.
 */
public class PhotoEditor extends Activity implements
        SeekBar.OnSeekBarChangeListener,TabHost.OnTabChangeListener,DoodleView.OnDoodleStatusListener,
        CommandHistoryManager.OnCommandStatusChangeListener{

    /**
     * Bundle key under which the URI of the last saved copy survives recreation, so sharing and
     * the save button state come back.
     */
    private final static String SAVE_URI_KEY = "save_uri";
    /**
     * Ids passed to showDialog. onCreateDialog maps each id to its builder, and any other id falls
     * back to the brush dialog.
     */
    public static final int DIALOG_ID_BRUSH = 0;
    public static final int DIALOG_ID_BALLOON = 1;
    public static final int DIALOG_ID_TITLE = 2;
    public static final int DIALOG_ID_STICKER = 3;
    /**
     * Set by getSelectPosition when the sticker menu asks to replace, so the next grid pick swaps
     * the selected sticker's image instead of adding a sticker. It is cleared after a pick and
     * whenever the sticker dialog is dismissed.
     */
    private boolean mIsReplaceStick = false;

    private Uri mSourceUri;
    private Uri mSaveUri;

    private FilterStack mFilterStack;
    private EffectsBar mEffectsBar;

    private ActionBar mActionBar;

    /**
     * Id of the dialog most recently built by onCreateDialog. Seek bar, tab and colour callbacks
     * branch on it because all dialogs share these listeners and working fields.
     */
    private int mDialogId;
    /**
     * Index of the selected tab in the title or balloon dialog, parsed from the tab spec tag in
     * onTabChanged. saveColorState uses it to decide which colour field a pick writes.
     */
    private int mMarkTabId;
    /**
     * Sticker images in grid order. The grid position, not the resource id, is what gets passed to
     * onMenuSvg and replaceSvg.
     */
    private Integer[] mThumbIds = {
            R.drawable.wmt_heart, R.drawable.wmt_two_sixteeth_notes_1,
            R.drawable.wmt_santa_hat, R.drawable.wmt_flag_of_china,
            R.drawable.wmt_jack_pirate_logo, R.drawable.wmt_plane_silhouet,
            R.drawable.wmt_basketball, R.drawable.wmt_soccer_ball,
            R.drawable.wmt_clock, R.drawable.wmt_cd_dvd, R.drawable.wmt_pencil,
            R.drawable.wmt_balin_book, R.drawable.wmt_flower,
            R.drawable.wmt_tree, R.drawable.wmt_cup_of_coffee,
            R.drawable.wmt_sheep, R.drawable.wmt_magnifying_glass,
            R.drawable.wmt_cartoon_eye, R.drawable.wmt_a_new_computer,
            R.drawable.wmt_decorative_sun, R.drawable.wmt_fire_extinguisher,
            R.drawable.wmt_glasses, R.drawable.wmt_house, R.drawable.wmt_padlock,
            R.drawable.wmt_thumbtack_pushpin, R.drawable.wmt_warning_notification,
            R.drawable.wmt_teddy_bear, R.drawable.wmt_alarm_clock, R.drawable.wmt_red_umbrella,
            R.drawable.wmt_glossy_emoticons};
    /**
     * Balloon style images. The position picked in the grid is passed to BalloonObject.setType.
     */
    private Integer[] mMarkThumbs = {
            R.drawable.photoeditor_speech, R.drawable.photoeditor_rectangle,
            R.drawable.photoeditor_thought, R.drawable.photoeditor_whisper,
            R.drawable.photoeditor_rounded, R.drawable.photoeditor_scream };
    private EditText mEditText;
    private TextView mFontText;
    private TextView mFrameText;
    private GridView mGridView;
    private AlphaSeekBar mAlphaSeekBar;
    private ColorState mColorState;
    /**
     * Tab the next dialog opens on, set from the popup item before showDialog. A value of -1 from
     * getSelectPosition means delete and opens no dialog.
     */
    private int mSelectPosition;
    /**
     * Working values edited by whichever dialog is open. They are loaded when a dialog is built
     * and reach the object only through OK or a balloon style pick, so Cancel leaves the object
     * unchanged. In the brush dialog mFontSize and mFontColor hold the line width and colour.
     */
    private int mFontSize;
    private int mFrameSize;
    private int mFontColor;
    private int mFillColor;
    private int mStrokeColor;
    private CurveView mCurve;
    /**
     * Non-null only while a doodle view is attached through setDoodleView. Undo, redo and the edit
     * button branch on it to choose between doodle and filter behaviour.
     */
    private DoodleView mDoodleView;
    private ImageButton mEditButton;
    private ImageButton mHideButton;
    /**
     * Last undo and redo availability reported by the filter stack. It is kept so the action bar
     * can be restored when the doodle view is detached.
     */
    private boolean mCanUndo = false;
    private boolean mCanRedo = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoeditor_main);

        // The spinner is bound to the toolbar once here; the later load, undo and save paths only
        // show and dismiss it.
        SpinnerProgressDialog.initialize((ViewGroup) findViewById(R.id.toolbar));

        Intent intent = getIntent();
        // Only an EDIT intent supplies a source. For any other action mSourceUri stays null and is
        // still passed to the load and save tasks.
        if ("android.intent.action.EDIT".equalsIgnoreCase(intent.getAction())) {
            mSourceUri = intent.getData();
        }

        mActionBar = (ActionBar) findViewById(R.id.action_bar);
        // Filter stack history drives the action bar buttons while no doodle view is attached. Its
        // last state is also copied into mCanUndo and mCanRedo.
        mFilterStack = new FilterStack((PhotoView) findViewById(R.id.photo_view),
                new FilterStack.StackListener() {
                    @Override
                    public void onStackChanged(boolean canUndo, boolean canRedo) {
                        mActionBar.updateButtons(canUndo, canRedo);
                        mCanUndo = canUndo;
                        mCanRedo = canRedo;
                    }
                }, savedInstanceState);

        // On recreation the saved-copy URI is restored, and updateSave receives whether no copy
        // has been saved yet, just as it does after each save.
        if (savedInstanceState != null) {
            mSaveUri = savedInstanceState.getParcelable(SAVE_URI_KEY);
            mActionBar.updateSave(mSaveUri == null);
        }

        mEffectsBar = (EffectsBar) findViewById(R.id.effects_bar);
        mEffectsBar.initialize(mFilterStack);
        // Disabled until openPhoto has a bitmap; its onDone enables the bar only for a non-null
        // result.
        mEffectsBar.setEnabled(false);

        mActionBar.setClickRunnable(R.id.undo_button, createUndoRedoRunnable(true));
        mActionBar.setClickRunnable(R.id.redo_button, createUndoRedoRunnable(false));

        mActionBar.setClickRunnable(R.id.save_button, createSaveRunnable());
        mActionBar.setClickRunnable(R.id.share_button, createShareRunnable());
        mActionBar.setClickRunnable(R.id.action_bar_back, createBackRunnable());
        mEditButton = (ImageButton) mActionBar.findViewById(R.id.edit_button);
        mHideButton = (ImageButton) mActionBar.findViewById(R.id.hide_button);

        // Undo and redo both start off until the filter stack or the doodle view reports
        // otherwise.
        mActionBar.updateButtons(false, false);
        mActionBar.setClickRunnable(R.id.edit_button, createEditRunnable());
        mActionBar.setClickRunnable(R.id.hide_button, createHideRunnable());
    }

    /**
     * Builds the edit menu for the current doodle object type. getMenuRes returns -1 when there is
     * no doodle view, or when nothing is selected and the view is not in paint mode; in that case
     * no menu is shown.
     */
    private void onPopupButtonClick(View button) {
        int MenuId = getMenuRes();
        if (MenuId == -1) {
            return;
        }
        PopupMenu popup = new PopupMenu(PhotoEditor.this, button);
        popup.getMenuInflater().inflate(MenuId, popup.getMenu());
        if (mDoodleView == null) {
            return;
        }
        // Delete is offered only when an object is selected. In paint mode with no selection, the
        // brush menu shows without it.
        if (mDoodleView.getCurObject() == null) {
            popup.getMenu().removeItem(R.id.delete);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // A negative position means delete. Otherwise the position is the tab the dialog
                // opens on, and the dialog is picked from the object type by a switch that mirrors
                // getSelectPosition's own.
                mSelectPosition = getSelectPosition(item.getItemId());
                if (mSelectPosition >= 0) {
                    // object types: 1 balloon, 2 title, 3 sticker, 4 path
                    switch (mDoodleView.getCurObjectType()) {
                        case DoodleObject.TYPE_BALLOON:
                            showDialog(DIALOG_ID_BALLOON);
                            break;
                        case DoodleObject.TYPE_TITLE:
                            showDialog(DIALOG_ID_TITLE);
                            break;
                        case DoodleObject.TYPE_STICKER:
                            showDialog(DIALOG_ID_STICKER);
                            break;
                        case DoodleObject.TYPE_PATH:
                            showDialog(DIALOG_ID_BRUSH);
                            break;
                        default:
                            if (mDoodleView.isMenuPaintMode()) {
                                showDialog(DIALOG_ID_BRUSH);
                            }
                            break;
                    }
                } else {
                    mDoodleView.onMenuRemove();
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Looks the two buttons up again in the action bar rather than reusing the held references,
     * then refreshes their icon and visibility.
     */
    public void onConfigurationChanged() {
        if (mActionBar != null) {
            mEditButton = (ImageButton) mActionBar.findViewById(R.id.edit_button);
            mHideButton = (ImageButton) mActionBar.findViewById(R.id.hide_button);
            updateEditButton();
        }
    }

    /**
     * Lets other code choose the tab the next dialog opens on. For the title dialog, 0 means OK
     * creates a new title from the typed text.
     */
    public void setSelectPosition(int position) {
        mSelectPosition = position;
    }

    /**
     * Maps a popup item to a tab index of the dialog for the current object type. Balloon items
     * give 1 to 4, matching markDialog's tabs. Title colour items give 1 and 2, brush size gives
     * 1, delete gives -1 and anything else 0. The sticker replace item leaves 0 and sets
     * mIsReplaceStick, so the grid dialog replaces instead of adding.
     */
    private int getSelectPosition(int id) {
        int position = 0;
        switch (mDoodleView.getCurObjectType()) {
            case DoodleObject.TYPE_BALLOON:
                switch (id) {
                    case R.id.markstyle:
                        position = 1;
                        break;
                    case R.id.fontcolor:
                        position = 2;
                        break;
                    case R.id.fillcolor:
                        position = 3;
                        break;
                    case R.id.strokecolor:
                        position = 4;
                        break;
                    case R.id.delete:
                        position = -1;
                        break;
                    default:
                        break;
                }
                break;

            case DoodleObject.TYPE_TITLE:
                switch (id) {
                    case R.id.fontcolor:
                        position = 1;
                        break;
                    case R.id.strokecolor:
                        position = 2;
                        break;
                    case R.id.delete:
                        position = -1;
                        break;
                    default:
                        break;
                }
                break;

            case DoodleObject.TYPE_STICKER:
                switch (id) {
                    case R.id.sticker:
                        mIsReplaceStick = true;
                        break;
                    case R.id.delete:
                        position = -1;
                        break;
                    default:
                        break;
                }
                break;

            case DoodleObject.TYPE_PATH:
                switch (id) {
                    case R.id.brushsize:
                        position = 1;
                        break;
                    case R.id.delete:
                        position = -1;
                        break;
                    default:
                        break;
                }
                break;

            default:
                // With no object selected, items map only when the view is in paint mode, where
                // the brush dialog is used.
                if (mDoodleView.isMenuPaintMode()) {
                    switch (id) {
                        case R.id.brushsize:
                            position = 1;
                            break;
                        case R.id.delete:
                            position = -1;
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
        return position;
    }

    /**
     * Picks the popup menu resource for the current object type. The brush menu serves both a
     * selected path and paint mode with no selection.
     */
    private int getMenuRes() {
        int MenuId = R.menu.brush_set_menu;
        if (mDoodleView == null) {
            return -1;
        }
        switch (mDoodleView.getCurObjectType()) {
            case DoodleObject.TYPE_BALLOON:
                MenuId = R.menu.balloon_set_menu;
                break;
            case DoodleObject.TYPE_TITLE:
                MenuId = R.menu.font_set_menu;
                break;
            case DoodleObject.TYPE_STICKER:
                MenuId = R.menu.stick_set_menu;
                break;
            case DoodleObject.TYPE_PATH:
                MenuId = R.menu.brush_set_menu;
                break;
            default:
                if (mDoodleView.isMenuPaintMode()) {
                    MenuId = R.menu.brush_set_menu;
                    break;
                }
                // -1 tells onPopupButtonClick to show no menu.
                return -1;
        }
        return MenuId;
    }

    /**
     * Runs on every onResume. It shows the spinner, loads a bitmap from mSourceUri with
     * LoadScreennailTask and hands it to the filter stack. The spinner is dismissed only once the
     * stack reports that it has taken the source.
     */
    private void openPhoto() {
        SpinnerProgressDialog.showDialog();
        LoadScreennailTask.Callback callback = new LoadScreennailTask.Callback() {
            @Override
            public void onComplete(final Bitmap result) {
                mFilterStack.setPhotoSource(result, new OnDoneCallback() {
                    @Override
                    public void onDone() {
                        SpinnerProgressDialog.dismissDialog();
                        // A null result leaves the effects bar disabled.
                        mEffectsBar.setEnabled(result != null);
                    }
                });
            }
        };
        new LoadScreennailTask(this, callback).execute(mSourceUri);
    }

    /**
     * Undo and redo act on the doodle view's command history while one is attached. Otherwise the
     * effects bar is closed first, and the filter stack steps back or forward under the spinner.
     */
    private Runnable createUndoRedoRunnable(final boolean undo) {
        return new Runnable() {
            @Override
            public void run() {
                if (mDoodleView != null) {
                    if (undo) {
                        mDoodleView.onMenuUndo();
                    } else {
                        mDoodleView.onMenuRedo();
                    }
                } else {
                    // The filter stack step is passed to exit as its continuation rather than run
                    // directly, so it follows the effects bar closing.
                    mEffectsBar.exit(new Runnable() {
                        @Override
                        public void run() {
                            SpinnerProgressDialog.showDialog();
                            OnDoneCallback callback = new OnDoneCallback() {
                                @Override
                                public void onDone() {
                                    SpinnerProgressDialog.dismissDialog();
                                }
                            };
                            if (undo) {
                                mFilterStack.undo(callback);
                            } else {
                                mFilterStack.redo(callback);
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Save chains three callbacks. It closes the effects bar, renders the filtered output bitmap,
     * then writes a copy with SaveCopyTask, which is given the source URI. The resulting URI
     * enables sharing and updates the save button.
     */
    private Runnable createSaveRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                mEffectsBar.exit(new Runnable() {
                    @Override
                    public void run() {
                        SpinnerProgressDialog.showDialog();
                        mFilterStack.getOutputBitmap(new OnDoneBitmapCallback() {
                            @Override
                            public void onDone(Bitmap bitmap) {
                                final SaveCopyTask.Callback callback = new SaveCopyTask.Callback() {
                                    @Override
                                    public void onComplete(Uri result) {
                                        SpinnerProgressDialog.dismissDialog();
                                        // If result is null, share does nothing until a later save
                                        // succeeds.
                                        mSaveUri = result;
                                        mActionBar.updateSave(mSaveUri == null);
                                    }
                                };
                                new SaveCopyTask(PhotoEditor.this,
                                        mSourceUri, callback).execute(bitmap);
                            }
                        });
                    }
                });
            }
        };
    }

    private Runnable createShareRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                mEffectsBar.exit(new Runnable() {
                    @Override
                    public void run() {
                        if (mSaveUri != null) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, mSaveUri);
                            intent.setType("image/*");

                            startActivity(intent);
                        }
                    }
                });
            }
        };
    }

    private Runnable createEditRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // The popup is anchored to the edit button itself.
                onPopupButtonClick(mEditButton);
            }
        };
    }

    private Runnable createHideRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (mEffectsBar != null) {
                    // The hide button only asks the effects bar to update its tool panel state.
                    mEffectsBar.updateEffectToolPanelState();
                }
            }
        };
    }

    private Runnable createBackRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Back first lets the effects bar close, and only when exit returns false does it
                // go on to leave. If the action bar reports canSave, a Yes/No/Cancel dialog
                // appears, where Yes clicks save and No finishes.
                if (!mEffectsBar.exit(null)) {
                    if (mActionBar.canSave()) {
                        new YesNoCancelDialogBuilder(PhotoEditor.this,
                                new Runnable() {
                            @Override
                            public void run() {
                                mActionBar.clickSave();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, R.string.save_photo).show();
                    } else {
                        finish();
                    }
                }
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The filter history and the saved-copy URI both go into the bundle. onCreate reads the
        // URI back, and the filter stack receives the same bundle in its constructor.
        mFilterStack.saveStacks(outState);
        outState.putParcelable(SAVE_URI_KEY, mSaveUri);
    }

    @Override
    public void onBackPressed() {
        // The hardware back key goes through the action bar's back button, so it takes the same
        // path as the on-screen one.
        mActionBar.clickBack();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the stack and dismissing the spinner here pairs with onResume, which resumes the
        // stack and reloads the photo.
        mFilterStack.onPause();
        SpinnerProgressDialog.dismissDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFilterStack.onResume();
        // The photo is reloaded on each resume, not only on create.
        openPhoto();
    }

    /**
     * Builds the brush dialog with a colour tab (0) and a size tab (1). It starts from the
     * selected path's colour and width, or from the doodle view's line settings when nothing is
     * selected, as in paint mode. OK writes the result to the selected path, if there is one, and
     * to the view's line settings.
     */
    private Dialog brushSetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = getLayoutInflater();
        final View dialogView = factory.inflate(R.layout.photoeditor_brush_set_dialog, null);
        // setColor must run before mColorState is used below, since it binds the colour views of
        // this inflated layout.
        setColor(dialogView);
        mFontText = (TextView) dialogView.findViewById(R.id.font_size);
        mCurve = (CurveView) dialogView.findViewById(R.id.curve);
        SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        TabHost mTabHost = (TabHost) dialogView.findViewById(R.id.tabhost);
        TabHost.TabSpec tabSpec;
        mTabHost.setup();
        tabSpec = mTabHost.newTabSpec("0");

        Resources res = this.getResources();
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator(res.getString(R.string.doodle_color), res.getDrawable(R.drawable.menu_1));
        mTabHost.addTab(tabSpec);

        // Tab 2
        tabSpec = mTabHost.newTabSpec("1");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator(res.getString(R.string.doodle_brushsize),
             res.getDrawable(R.drawable.menu_2));
        mTabHost.addTab(tabSpec);

        setTabTitleSize(mTabHost, 18);

        // A null current object casts without error, so paint mode with no selection reaches the
        // else branch.
        PathObject curObject = (PathObject) mDoodleView.getCurObject();
        if (curObject != null) {
            mFontColor = curObject.getColor(DoodleObject.LINE_COLOR);
            // Width is truncated to an int, so 7.8 becomes 7, because the seek bar and label take
            // whole numbers.
            mFontSize = (int) curObject.getWidth();
        } else {
            mFontColor = mDoodleView.getLineColor();
            mFontSize = (int) mDoodleView.getLineWidth();
        }

        mFontText.setText("" + mFontSize);
        seekBar.setProgress(mFontSize);
        mColorState.setColorPaint(mFontColor);
        mColorState.setCurColor(mFontColor);
        mCurve.setColor(mFontColor);
        // Opens on the tab chosen in the popup: 0 for colour, 1 for brush size.
        mTabHost.setCurrentTab(mSelectPosition);

        builder.setView(dialogView);
        builder.setPositiveButton(res.getString(R.string.doodle_ok), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                PathObject curObject = (PathObject)mDoodleView.getCurObject();
                if (curObject != null) {
                    curObject.setWidth(mFontSize);
                    curObject.setColor(mColorState.getPaint().getColor(), DoodleObject.LINE_COLOR);
                }

                // Line width and colour also become the view's line settings whether or not a path
                // was selected, so later strokes use them.
                mDoodleView.setLineWidth(mFontSize);
                mDoodleView.setLineColor(mColorState.getPaint().getColor());
                mDoodleView.invalidate();
                // removeDialog drops the cached dialog, so the next showDialog calls
                // onCreateDialog again and reloads values from the object.
                removeDialog(DIALOG_ID_BRUSH);
            }
        });

        builder.setNegativeButton(res.getString(R.string.doodle_cancel), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(DIALOG_ID_BRUSH);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * Builds the title dialog with tabs 0 text, 1 font colour and 2 stroke colour; the last two
     * share one colour layout. Position 0 creates a new title with a white fill and a black
     * outline. A positive position recolours the selected title and disables the text tab. Colours
     * picked on tabs 1 and 2 reach mFillColor and mStrokeColor through saveColorState.
     */
    private Dialog fontSetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = getLayoutInflater();
        final View dialogView = factory.inflate(R.layout.photoeditor_font_set_dialog, null);
        TabHost mTabHost = (TabHost) dialogView.findViewById(R.id.tabhost);
        mEditText = (EditText) dialogView.findViewById(R.id.edittext);
        SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekbar);
        mFontText = (TextView) dialogView.findViewById(R.id.font_size);

        seekBar.setOnSeekBarChangeListener(this);
        setColor(dialogView);

        mTabHost.setup();
        // The listener is set before the tabs are added, so onTabChanged tracks each switch and
        // loads that tab's colour into the picker.
        mTabHost.setOnTabChangedListener(this);
        TabHost.TabSpec tabSpec;
        Resources res = this.getResources();
        tabSpec = mTabHost.newTabSpec("0");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator(res.getString(R.string.edit), res.getDrawable(R.drawable.menu_1));
        mTabHost.addTab(tabSpec);

        // Tab 2
        tabSpec = mTabHost.newTabSpec("1");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator(res.getString(R.string.doodle_fontcolor), res.getDrawable(R.drawable.menu_2));
        mTabHost.addTab(tabSpec);

        tabSpec = mTabHost.newTabSpec("2");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator(res.getString(R.string.doodle_strokecolor), res.getDrawable(R.drawable.menu_2));
        mTabHost.addTab(tabSpec);

        setTabTitleSize(mTabHost, 18);

        // Colours come from the selected title only when one is selected. Otherwise they keep
        // whatever the previous dialog left, until the branch below resets them for a new title.
        if (mDoodleView.getCurObjectType() == DoodleObject.TYPE_TITLE) {
            TitleObject curObject = (TitleObject) mDoodleView.getCurObject();
            if (curObject != null) {
                mFillColor = curObject.getColor(DoodleObject.FILL_COLOR);
                mStrokeColor = curObject.getColor(DoodleObject.OUTLINE_COLOR);
            }
        }

        mTabHost.setCurrentTab(mSelectPosition);

        // Editing an existing title disables the text tab, so only colours change, and mFontSize
        // is left as it was.
        if (mSelectPosition > 0) {
            TabWidget tw = mTabHost.getTabWidget();
            View fontsetView = tw.getChildTabViewAt(0);
            fontsetView.setEnabled(false);
        } else {
            // For a new title, the size comes from the seek bar's current progress. The colours
            // reset to white fill and black outline, even if a title was selected above.
            mFontSize = seekBar.getProgress();
            mFillColor = Color.WHITE;
            mStrokeColor = Color.BLACK;
        }

        builder.setView(dialogView);
        builder.setPositiveButton(res.getString(R.string.doodle_ok), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                TitleObject curObject = null;
                // Position 0 creates the title through onMenuTitle, which returns the new object;
                // any other position edits the selected one. Either way the object then receives
                // the working fill and stroke colours.
                if (mSelectPosition == 0 && mEditText.getText() != null) {
                    curObject = mDoodleView.onMenuTitle(mEditText.getText().toString(), mFontSize);
                } else {
                    curObject = (TitleObject) mDoodleView.getCurObject();
                }
                if (curObject != null) {
                     curObject.setColor(mFillColor, DoodleObject.FILL_COLOR);
                     curObject.setColor(mStrokeColor, DoodleObject.OUTLINE_COLOR);
                 }
                mDoodleView.invalidate();
                removeDialog(DIALOG_ID_TITLE);
            }
        });

        builder.setNegativeButton(res.getString(R.string.doodle_cancel), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(DIALOG_ID_TITLE);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * Builds the sticker grid. Tapping a cell adds that sticker, or in replace mode replaces the
     * selected sticker's image. OK adds the first sticker, and each of these paths closes the
     * dialog.
     */
    private Dialog gridDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = getLayoutInflater();
        final View dialogView = factory.inflate(R.layout.photoeditor_sticker_dialog, null);

        mGridView = (GridView) dialogView.findViewById(R.id.myGrid);
        mGridView.setAdapter(new ImageAdapter(this, mThumbIds));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Replace mode assumes a sticker is selected. The flag is cleared here and
                // whenever the dialog closes, so the next grid open adds a sticker.
                if (mIsReplaceStick) {
                    StickerObject curObject = (StickerObject)mDoodleView.getCurObject();
                    curObject.replaceSvg(PhotoEditor.this, position);
                    mIsReplaceStick = false;
                    mDoodleView.invalidate();
                } else {
                   mDoodleView.onMenuSvg(position);
                }
                removeDialog(DIALOG_ID_STICKER);
            }
        });

        builder.setView(dialogView);
        Resources res = this.getResources();
        builder.setPositiveButton(res.getString(R.string.doodle_ok), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mDoodleView.onMenuSvg(0);
                removeDialog(DIALOG_ID_STICKER);
            }
        });

        builder.setNegativeButton(res.getString(R.string.doodle_cancel), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(DIALOG_ID_STICKER);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        // Clears replace mode however the dialog closes, including Cancel and the back key, so a
        // later open adds rather than replaces.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mIsReplaceStick = false;
            }
        });
        return alertDialog;
    }

    /**
     * Tab order here (0 edit, 1 style, 2 font colour, 3 fill, 4 stroke) is the order that
     * getSelectPosition, saveColorState and onTabChanged assume.
     */
    private Dialog markDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = getLayoutInflater();
        final View dialogView = factory.inflate(R.layout.photoeditor_mark_dialog, null);
        // Binds the colour views first, so mColorState and mAlphaSeekBar exist before any tab
        // callback uses them.
        setColor(dialogView);
        mEditText = (EditText) dialogView.findViewById(R.id.edittext);
        mFontText = (TextView) dialogView.findViewById(R.id.font_size);
        mFrameText = (TextView) dialogView.findViewById(R.id.frame_size);
        SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekbar1);
        seekBar.setOnSeekBarChangeListener(this);
        SeekBar framebar = (SeekBar) dialogView.findViewById(R.id.seekbar2);
        framebar.setOnSeekBarChangeListener(this);
        mGridView = (GridView) dialogView.findViewById(R.id.myGrid);
        mGridView.setAdapter(new ImageAdapter(this, mMarkThumbs));
        // Picking a style applies it together with every other working value and closes the dialog
        // at once, acting like OK with a new style.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                BalloonObject curObject = (BalloonObject)mDoodleView.getCurObject();
                curObject.setType(position);
                // The typed text replaces the balloon's text whenever getText is non-null, even if
                // it is empty.
                if (mEditText.getText() != null) {
                    curObject.setText(mEditText.getText().toString());
                }
                curObject.setTextSize(mFontSize);
                curObject.setOutlineWidth(mFrameSize);
                curObject.setColor(mFontColor, DoodleObject.TEXT_COLOR);
                curObject.setColor(mFillColor, DoodleObject.FILL_COLOR);
                curObject.setColor(mStrokeColor, DoodleObject.OUTLINE_COLOR);
                mDoodleView.invalidate();
                removeDialog(DIALOG_ID_BALLOON);
            }
        });

        TabHost mTabHost = (TabHost) dialogView.findViewById(R.id.tabhost);
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);
        TabHost.TabSpec tabSpec;
        Resources res = this.getResources();
        tabSpec = mTabHost.newTabSpec("0");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator(res.getString(R.string.doodle_edit), res.getDrawable(R.drawable.menu_1));
        mTabHost.addTab(tabSpec);

        tabSpec = mTabHost.newTabSpec("1");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator(res.getString(R.string.doodle_markstyle), res.getDrawable(R.drawable.menu_2));
        mTabHost.addTab(tabSpec);

        tabSpec = mTabHost.newTabSpec("2");
        tabSpec.setContent(R.id.tab3);
        tabSpec.setIndicator(res.getString(R.string.doodle_fontcolor), res.getDrawable(R.drawable.menu_3));
        mTabHost.addTab(tabSpec);

        tabSpec = mTabHost.newTabSpec("3");
        tabSpec.setContent(R.id.tab3);
        tabSpec.setIndicator(res.getString(R.string.doodle_fillcolor), res.getDrawable(R.drawable.menu_4));
        mTabHost.addTab(tabSpec);

        tabSpec = mTabHost.newTabSpec("4");
        tabSpec.setIndicator(res.getString(R.string.doodle_strokecolor), res.getDrawable(R.drawable.menu_4));
        tabSpec.setContent(R.id.tab3);
        mTabHost.addTab(tabSpec);

        setTabTitleSize(mTabHost, 18);

        // The dialog assumes a balloon is selected. It loads that balloon's text size, outline
        // width, text and three colours as the working values.
        BalloonObject curObject = (BalloonObject) mDoodleView.getCurObject();
        mFontSize = curObject.getTextSize();
        mFrameSize = curObject.getOutlineWidth();

        mEditText.setText(curObject.getText());
        mFontText.setText("" + mFontSize);
        mFrameText.setText("" + mFrameSize);
        // Both seek bars share the progress listener: seekbar1 drives the font size and seekbar2
        // the outline width.
        seekBar.setProgress(mFontSize);
        framebar.setProgress(mFrameSize);
        mFontColor = curObject.getColor(DoodleObject.TEXT_COLOR);
        mFillColor = curObject.getColor(DoodleObject.FILL_COLOR);
        mStrokeColor = curObject.getColor(DoodleObject.OUTLINE_COLOR);

        // mSelectPosition comes from getSelectPosition: 1 style, 2 font colour, 3 fill, 4 stroke.
        mTabHost.setCurrentTab(mSelectPosition);
        builder.setView(dialogView);
        builder.setPositiveButton(res.getString(R.string.doodle_ok), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                BalloonObject curObject = (BalloonObject)mDoodleView.getCurObject();
                if (mEditText.getText() != null) {
                    curObject.setText(mEditText.getText().toString());
                }
                curObject.setTextSize(mFontSize);
                curObject.setOutlineWidth(mFrameSize);
                curObject.setColor(mFontColor, DoodleObject.TEXT_COLOR);
                curObject.setColor(mFillColor, DoodleObject.FILL_COLOR);
                curObject.setColor(mStrokeColor, DoodleObject.OUTLINE_COLOR);
                mDoodleView.invalidate();
                removeDialog(DIALOG_ID_BALLOON);
            }
        });

        builder.setNegativeButton(res.getString(R.string.doodle_cancel), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(DIALOG_ID_BALLOON);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Recorded before the builder runs, so callbacks raised while the dialog is built and used
        // branch on the right dialog.
        mDialogId = id;
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_BRUSH:
                dialog = brushSetDialog();
                break;
            case DIALOG_ID_BALLOON:
                dialog = markDialog();
                break;
            case DIALOG_ID_TITLE:
                dialog = fontSetDialog();
                break;
            case DIALOG_ID_STICKER:
                dialog = gridDialog();
                break;
            default:
                dialog = brushSetDialog();
                break;
        }
        // The back key cancels like the Cancel button, so the next showDialog builds afresh.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                removeDialog(id);
            }
        });
        return dialog;
    }

    /**
     * Copies the picker's current colour into the working field for the open dialog and tab. In
     * the title dialog, tab 1 feeds fill and tab 2 stroke; in the balloon dialog, tabs 2, 3 and 4
     * feed font, fill and stroke. The brush dialog only updates its curve preview, because its OK
     * reads the colour straight from mColorState. Text and style tabs ignore the pick.
     */
    private void saveColorState() {
        if (mDialogId == DIALOG_ID_BRUSH && mCurve != null) {
            mCurve.setColor(mColorState.getPaint().getColor());
        }

        if (mDialogId == DIALOG_ID_TITLE) {
            switch (mMarkTabId) {
                case 1:
                    mFillColor = mColorState.getPaint().getColor();
                    break;
                case 2:
                    mStrokeColor = mColorState.getPaint().getColor();
                    break;
            }
        } else if (mDialogId == DIALOG_ID_BALLOON) {
            switch (mMarkTabId) {
                case 2:
                    mFontColor = mColorState.getPaint().getColor();
                    break;
                case 3:
                    mFillColor = mColorState.getPaint().getColor();
                    break;
                case 4:
                    mStrokeColor = mColorState.getPaint().getColor();
                    break;
            }
        }
    }

    /**
     * Binds the colour swatch, picker and transparency bar of a freshly inflated dialog. Each
     * change first updates mColorState and then calls saveColorState, so the working field follows
     * the swatch.
     */
    private void setColor(View dialogView) {
        mColorState = (ColorState) dialogView.findViewById(R.id.colorstate);
        ColorPickerView mColorPicker = (ColorPickerView) dialogView.findViewById(R.id.colorseekbar);
        mColorPicker.setListener(new ColorPickerView.OnColorChangedListener() {
            public void colorChanged(int color) {
                mColorState.setColorPaint(color);
                saveColorState();
            }
        });

        mAlphaSeekBar = (AlphaSeekBar) dialogView.findViewById(R.id.transparency);
        mAlphaSeekBar
                .setOnColorChangeListener(new AlphaSeekBar.OnColorChangeListener() {
                    @Override
                    public void onColorChanged(int color,
                            boolean fromUser) {
                        // onTabChanged sets this bar's progress to 255 minus the colour's alpha,
                        // so an opaque colour shows 0 and alpha 128 shows 127.
                        mColorState.setAlpha(color);
                        saveColorState();
                    }
                });
    }

    /**
     * Sizes each tab title to its tab, using the tab view's layout params width and height as the
     * box.
     */
    private static void setTabTitleSize(TabHost tabHost, float defaultRatio) {
        TabWidget mTabwidget = tabHost.getTabWidget();
        int mTabwidgetCount = mTabwidget.getChildCount();
        for (int i = 0; i < mTabwidgetCount; i++) {
            View mTabView = mTabwidget.getChildAt(i);
            TextView tv = (TextView) mTabView.findViewById(android.R.id.title);
            float textsize = getProperSize(tv.getText().toString(),
                    mTabwidget.getChildAt(i).getLayoutParams().width,
                    mTabwidget.getChildAt(i).getLayoutParams().height);
            tv.setTextSize(textsize);
        }
    }

    /**
     * Starts at 75% of the height and lowers the factor by 0.1 until the measured text fits the
     * width or the size is no longer above 15. For height 60 and width 100, the sizes tried are
     * 45, 39, 33 and so on down toward 15, stopping at the first that fits.
     */
    private static float getProperSize(String text, float width, float height) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        float fSize = 0.75f;
        int swidth;
        // shrink the text until it fits the width or gets down to 15px
        while (true) {
            paint.setTextSize(height * fSize);
            swidth = (int) (paint.measureText(text));
            // Returns when the text fits or the current size is 15 or less. The result can
            // therefore end below 15, and a long text may still be wider than the tab.
            if (!(swidth > width) || !(height * fSize > 15)) {
                return height * fSize;
            }
            fSize -= 0.1f;
        }
    }

    /**
     * Shared by all dialogs' seek bars. seekbar and seekbar1 set the font size or brush width,
     * storing 0 as 1 even though the label shows 0. seekbar2 sets the outline width, where 0 stays
     * 0.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekbar1:
            case R.id.seekbar:
                if (mFontText != null) {
                    mFontText.setText("" + progress);
                    mFontSize = progress > 0 ? progress : 1;
                }
                // Only the brush dialog has a curve preview for the width to follow.
                if (mDialogId == DIALOG_ID_BRUSH && mCurve != null) {
                    mCurve.setStrokeWidth(progress);
                }
                break;
            case R.id.seekbar2:
                if (mFrameText != null) {
                    mFrameText.setText("" + progress);
                    mFrameSize = progress;
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar arg0) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar arg0) {
    }

    /**
     * Grid adapter over drawable ids. Item and id are both the position, which is what the grid
     * click listeners pass on.
     */
    private static class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private Integer[] mThumbIds;

        public ImageAdapter(Context c, Integer[] mThumbIds) {
            mContext = c;
            this.mThumbIds = mThumbIds;
        }

        @Override
        public int getCount() {
            return mThumbIds.length;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Reuses a recycled cell when one is given. New cells are fixed at 120 by 120 pixels
            // with 8 pixels of padding, and images larger than that are scaled down to fit inside.
            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new AbsListView.LayoutParams(120, 120));
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }
            imageView.setImageResource(mThumbIds[position]);
            return imageView;
        }
    }

    /**
     * Attaching registers this activity for object and command changes and turns undo and redo off
     * until the view's history reports. Detaching restores the filter stack's last reported state
     * and hides the edit and hide buttons.
     */
    public void setDoodleView(DoodleView doodleView) {
        mDoodleView = doodleView;
        if (mDoodleView != null) {
            mDoodleView.setOnDoodleStatusListener(this);
            mDoodleView.setOnCommandStatusChangeListener(this);
            mActionBar.updateButtons(false, false);
        } else {
            mActionBar.updateButtons(mCanUndo, mCanRedo);
            if (mEditButton != null) {
                mEditButton.setVisibility(View.INVISIBLE);
            }
            if (mHideButton != null) {
                mHideButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        mMarkTabId = Integer.parseInt(tabId);
        if (mDialogId == DIALOG_ID_TITLE) {
            if (mDoodleView.getCurObjectType() == DoodleObject.TYPE_TITLE) {
                TitleObject curObject = (TitleObject) mDoodleView.getCurObject();
                if (curObject != null) {
                switch (Integer.parseInt(tabId)) {
                    case 1:
                        mColorState.setColorPaint(mFillColor);
                        mColorState.setCurColor(curObject.getColor(DoodleObject.FILL_COLOR));
                        mAlphaSeekBar.setProgress(255 - Color.alpha(mFillColor));
                        break;
                    case 2:
                        mColorState.setColorPaint(mStrokeColor);
                        mColorState.setCurColor(curObject.getColor(DoodleObject.OUTLINE_COLOR));
                        mAlphaSeekBar.setProgress(255 - Color.alpha(mStrokeColor));
                        break;
                    }
                }
            }
        } else if (mDialogId == DIALOG_ID_BALLOON) {
            // Balloon tab order matches markDialog: 0 edit, 1 style, 2 font colour, 3 fill, 4
            // stroke. This assumes a balloon is selected, as in markDialog.
            BalloonObject curObject = (BalloonObject) mDoodleView.getCurObject();
            switch (mMarkTabId) {
                // Returning to the edit tab reloads the font size and outline width from the
                // balloon, replacing values the seek bars set since the dialog opened.
                case 0:
                    mFontSize = curObject.getTextSize();
                    mFrameSize = curObject.getOutlineWidth();
                    break;
                case 1:
                    break;
                case 2:
                    mColorState.setColorPaint(mFontColor);
                    mColorState.setCurColor(curObject.getColor(DoodleObject.TEXT_COLOR));
                    mAlphaSeekBar.setProgress(255 - Color.alpha(mFontColor));
                    break;
                case 3:
                    mColorState.setColorPaint(mFillColor);
                    mColorState.setCurColor(curObject.getColor(DoodleObject.FILL_COLOR));
                    mAlphaSeekBar.setProgress(255 - Color.alpha(mFillColor));
                    break;
                case 4:
                    mColorState.setColorPaint(mStrokeColor);
                    mColorState.setCurColor(curObject.getColor(DoodleObject.OUTLINE_COLOR));
                    mAlphaSeekBar.setProgress(255 - Color.alpha(mStrokeColor));
                    break;
            }
        }
    }

    /**
     * Shows the brush icon in paint mode and the select icon otherwise, and hides both buttons
     * when no doodle view is attached. Both button references must be non-null before this is
     * called.
     */
    private void updateEditButton() {
        if (mDoodleView != null) {
            mEditButton.setImageResource(
                    mDoodleView.isMenuPaintMode() ?
                            R.drawable.photoeditor_doodle_brush_mode :
                            R.drawable.photoeditor_doodle_select_mode);
        }
        mEditButton.setVisibility(mDoodleView == null ? View.INVISIBLE : View.VISIBLE);
        mHideButton.setVisibility(mDoodleView == null ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onDoodleObjectChange() {
        updateEditButton();
    }

    @Override
    public void onCommandChange() {
        if (mDoodleView != null) {
            mActionBar.updateButtons(!mDoodleView.isMenuUndoNull(),
                    !mDoodleView.isMenuRedoNull());
        }
    }
}
