// Stand-in for the OpenFeint sign-in service: it starts, but nobody is ever logged in and login does nothing.
package com.openfeint.api;

import android.app.Activity;
import android.content.Context;

import com.openfeint.internal.OpenFeintInternal;

public class OpenFeint {
	public static void initializeWithoutLoggingIn(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate) {
		OpenFeintInternal.initialize();
	}

	public static void setCurrentActivity(Activity activity) {
	}

	public static boolean isUserLoggedIn() {
		return false;
	}

	public static void login() {
	}
}
