package com.galberio.nsio;

import java.io.BufferedInputStream;

/**
 * Specifies the interface between the MasterController and individual modules.
 * <p>
 * Classes extending this class need to provide a mechanism to catch
 * response data and analyze it, reporting complete and the need for more data.
 *
 */
public abstract class Protocol {

    private Marker marker;
    Startable      watchdog;
    SerialConnection port;

    /**
     * Indicates whether <b>this</b> is currently the active protocol thru which
     * communications are being managed.
     */
    boolean active = false;

    /**
     * Creates a Protocol instance.
     */
    Protocol() {
        // Every instance gets its own anonymous Marker object.
        marker = new Marker() {};
    }

    /**
     * Must be able to receive data from the serial port.
     *
     * @param code The command that was sent (may be <b>null</b>).
     * @param in The incoming data in the form of a BufferedInputStream.
     * @return An <b>int</b> return status: 1 while more data is needed, 0 when
     *         the operation completed, any other value for a failure.
     */
    public abstract int process(byte[] code, BufferedInputStream in);

    /**
     * Sends synchronous data to the module.<p>
     * It is "synchronous" in the sense that it will block the caller until the
     * data is succesfully sent, contrasted to a scheduled sending.<p>
     * This method may throw an exception if a protocol is not active at the
     * time of the call.
     *
     * @param data the bytes to send
     * @throws Exception if unsuccessful
     */
    public final void sendSync(final byte[] data) throws Exception {
        // This fails if port has not been set; SerialConnection.executeSync also throws until
        // start has run.
        port.executeSync(data);
    }

    /**
     * Allows configuration and starting of the protocol.
     */
    public final void start() {
        // Starting hands the queued commands to the connection's worker thread.
        port.start();
    }

    /**
     * Calls the protocol's watchdog timer.
     */
    public final void resetWatchdog() {
        // This calls start on the watchdog rather than a reset, and fails if watchdog has not been
        // set.
        watchdog.start();
    }

    /**
     * Allows protocol termination.
     */
    public final void stop() {
        port.close();
    }
}
