package com.galberio.nsio;

import java.io.IOException;
import java.io.InputStream;

/**
  *  Input datagram stream
  */

public final class USBInputStream extends InputStream {

	private USBConnector connector;
	private byte[] buffer;
	private int position;
	private int length;

    USBInputStream(USBConnector connector) {
		this.connector = connector;
	}

	/**
	 * Reads the next byte of data from the input stream.
	 */

    @Override
    public final int read() throws IOException {

		try {

	        // position 0 means no datagram is being read, so the next one is fetched from the
	        // connector.
	        if (this.position == 0) {

	    		if (this.connector.available() == 0) {
	                return -1;
	            }

	            this.buffer = this.connector.read();
	            this.length = this.buffer.length;
	        }

	        if (this.position >= this.length) {
	            return -1;
	        }

	        this.position++;

	        // After the last byte, position goes back to 0 so the next read fetches a new
	        // datagram.
	        if (this.position == this.length) {
	            this.position = 0;
	            // Data bytes come back as 0 to 255, so none is taken for the -1 of no input.
	            return this.buffer[this.length - 1] & 0xFF;
	        }
	        else {
	            return this.buffer[this.position - 1] & 0xFF;
	        }
		}
		catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
    }

	/**
	 * Returns the number of bytes that can be read from this input stream without blocking.
	 */

    @Override
    public final int available() {
		return this.connector.available();
	}
}
