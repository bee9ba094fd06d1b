/*
 * Lets the user choose a widget kind. Checking a radio button sets an OK result carrying that
 * button's view id and closes the activity at once, while the cancel button closes it with
 * RESULT_CANCELED.
 */
package com.gartalin.photo.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.gartalin.photo.R;

/**
 * Asks whether a new widget shows an album or a photo, and returns the id of the chosen radio
 * button (R.id.widget_type_album or R.id.widget_type_photo) as the int extra "widget-type".
 */
public class WidgetTypeChooser extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_widget_type);
        RadioGroup group = findViewById(R.id.widget_type);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The extra is a view id, so the caller must compare it with the R.id constants,
                // not with WidgetDatabaseHelper's types.
                setResult(RESULT_OK,
                        new Intent().putExtra(WidgetConfigure.KEY_WIDGET_TYPE, checkedId));
                finish();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
