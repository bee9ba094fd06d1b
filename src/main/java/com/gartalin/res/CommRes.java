/*
 * Holds static helpers only; the private constructor keeps it from being instantiated.
 * showAboutDialog reads the app's own version name and shows it in a dialog whose single OK button
 * just dismisses it.
 */
package com.gartalin.res;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Shared resources of the maker's apps: the About dialog.
 */
public final class CommRes {

    private CommRes() {
    }

    /**
     * Shows an About dialog titled with the app name, with the version name from the package
     * manager. Must be called on the UI thread.
     */
    public static void showAboutDialog(Context context, String appName) {
        String version;
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package, like a package without a version name, gives the text "Version
            // unknown".
            version = null;
        }
        new AlertDialog.Builder(context)
                .setTitle(appName)
                .setMessage("Version " + (version != null ? version : "unknown"))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
