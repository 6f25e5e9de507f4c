// Stand-in for the Android licence library's checker (obfuscated name h): the licence service always refuses.
package com.android.vending.licensing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class h {
	public h(Context context, Activity activity, AESObfuscator obfuscator, String publicKey) {
	}

	public void a(final LicenseCheckerCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.b();
			}
		});
	}
}
