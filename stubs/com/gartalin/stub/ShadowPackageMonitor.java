/*
 * Stand-in for the device's package manager callbacks, which Robolectric does not serve: a shadow
 * of PackageMonitor whose register and unregister do nothing, so that a ShareActionProvider (whose
 * chooser model watches for package changes) can be given its share intent. No package changes
 * happen under Robolectric, so nothing is missed.
 */
package com.gartalin.stub;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

	/**
	 * PackageMonitor throws IllegalStateException when register is called while already
	 * registered. Here repeated calls are accepted.
	 */
	@Implementation
	protected void register(Context context, UserHandle user, Handler handler) {
	}

	@Implementation
	protected void unregister() {
	}
}
