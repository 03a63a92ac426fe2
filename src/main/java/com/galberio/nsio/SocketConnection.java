package com.galberio.nsio;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 *  Connessione bidirezionale
 */

public final class SocketConnection {

    private Socket socket;

    InputStream input;
    OutputStream output;

    /**
     * Opens a socket to the given host on port 34000 and takes its streams.
     */

    public SocketConnection (String address) {

        try {
			// The port is fixed. On failure only a stack trace is printed, and input and output
			// stay null.
			this.socket = new Socket (address, 34000);
			this.input = this.socket.getInputStream ();
			this.output = this.socket.getOutputStream ();
        }
        catch (Exception e) {
	        e.printStackTrace();
        }
    }
}
