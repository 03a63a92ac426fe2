package com.galberio.nsio;

/**
 * Provides the USB connector implementation. Requires the native library
 * <b>javausb.dll</b> or <b>javausb.so</b> depending on the running platform.
 *
 * @file         USBConnector.java
 */
public class USBConnector {

    static {
        // The native library loads once when the class is first used; if it is missing the class
        // fails to initialise and no connector can be created.
        System.loadLibrary("javausb");
    }

    /* Native declarations */
    public native int open();

    public native int available();

    public native byte[] read();

    public native void write(byte[] buffer, int len);

    /* Constructor */
    public USBConnector() {
        // The native open runs on construction, and its return value is not checked.
        open();
    }

    /* USB Open Stream Function */
    public final USBInputStream getInputStream() {
        return new USBInputStream(this);
    }

    public final UsbOutputStream getOutputStream() {
        return new UsbOutputStream(this);
    }
}
