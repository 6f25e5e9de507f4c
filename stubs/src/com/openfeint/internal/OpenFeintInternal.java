// Stand-in for OpenFeint's internal singleton: exists once OpenFeint.initializeWithoutLoggingIn has run.
package com.openfeint.internal;

public class OpenFeintInternal {
	private static OpenFeintInternal instance;

	public static void initialize() {
		instance = new OpenFeintInternal();
	}

	public static OpenFeintInternal getInstance() {
		return instance;
	}
}
