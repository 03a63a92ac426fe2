package com.galberio.nsio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides a <b>USBOutputStream</b>.
 *
 * @file       UsbOutputStream.java
 */
public final class UsbOutputStream extends OutputStream {

    private USBConnector connector;
    private byte[]       buffer = new byte[100];
    /**
     * count is a byte and the buffer holds 100 bytes, so a frame longer than 100 bytes overflows
     * the array.
     */
    private byte         count;

    UsbOutputStream(final USBConnector x) {
        connector = x;
    }

    /* write Data: collects a frame from 2 up to 3, then sends it */
    @Override
    public final void write(final int y) throws IOException {

        // Byte 2 starts a new frame; bytes before the first 2 are stored from index 0.
        if (y == 2) {
            buffer[0] = (byte) y;
            count = 1;
        } else {
            buffer[count] = (byte) y;
            count += 1;
        }

        // Byte 3 ends the frame, which is passed to the native write together with its length,
        // both delimiters included.
        if (y == 3) {
            connector.write(buffer, count);
        }
    }
}
