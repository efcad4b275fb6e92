/*
 * Loads the "PPEncryptor" native library when the class is first initialized; all three methods
 * run in native code.
 */
package com.zenvetia.protection;

public class PPEncryptor {
	static {
		System.loadLibrary("PPEncryptor");
	}
	
	public native static boolean isDongleUsable(byte[] data, byte[]up_promo);
	public native static byte[] genEncryptCommand1(byte[] data);
	public native static byte[] genEncryptCommand2(byte[] data, byte[] up_promo);
}
