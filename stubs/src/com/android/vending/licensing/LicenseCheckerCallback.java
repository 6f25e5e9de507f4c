// Stand-in for the Android licence library's callback: a() allow, a(m) error, b() do not allow.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	void a();

	void a(m reason);

	void b();
}
