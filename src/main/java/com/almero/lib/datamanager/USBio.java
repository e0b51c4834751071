/*
 * Binds write, open and close to native code loaded from the usbio library when the class
 * initializes.
 */
package com.almero.lib.datamanager;

public class USBio {

	public USBio()
    {}

    public native int write(byte[] Array, int Offset, int Size);
    public native String open(String devName);
    public native String close();

    static {
        System.loadLibrary("usbio");
    }
}
