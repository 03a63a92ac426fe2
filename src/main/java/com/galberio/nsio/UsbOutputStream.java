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

    UsbOutputStream(final USBConnector connector) {
        this.connector = connector;
    }

    /* write Data: collects a frame from 2 up to 3, then sends it */
    @Override
    public final void write(final int b) throws IOException {

        // Byte 2 starts a new frame; bytes before the first 2 are stored from index 0.
        if (b == 2) {
            buffer[0] = (byte) b;
            count = 1;
        } else {
            buffer[count] = (byte) b;
            count += 1;
        }

        // Byte 3 ends the frame, which is passed to the native write together with its length,
        // both delimiters included.
        if (b == 3) {
            connector.write(buffer, count);
        }
    }
}
