// Stand-in for the Android licence library's obfuscator: holds nothing, the stand-in checker never stores a response.
package com.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
	}
}
