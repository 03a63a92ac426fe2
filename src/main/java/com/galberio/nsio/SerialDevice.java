package com.galberio.nsio;

import java.io.PrintStream;

/**
 * Simple serial device communication.
 */

public final class SerialDevice {

    private SerialConnection port;

    /**
     * Constructor.
     *
     * @param device Specified serial port.
     */

    public SerialDevice (String device, PrintStream console) {

		try {
	        // If opening fails, port stays null and the configure call below throws a
	        // NullPointerException.
	        this.port = new SerialConnection (device, 9600, 8, 1, 0, true, console);
	    }
	    catch (Exception e1) {
	        System.out.println ("Can't open port " + device);
	    }

		this.port.configure (20, 5, System.out, true);
	}

    /**
     * Sends an RPC command, waiting the response to come back.
     *
     * @param command RPC command ASCII string
     * @return The response bytes
     */

    public final byte[] query (byte[] command, String functionName) throws NullPointerException {

    	// A null response is turned into an exception so callers never receive null.
    	byte[] output = this.port.terminal.sendAndExpect (command, functionName);

    	if (output == null) {
    		throw new NullPointerException();
    	}

        System.out.println (new String(output));

    	return output;
    }

	/**
	 * Close the serial port.
	 */

	public final void close() {
		this.port.close();
	}
}
