/*
 * Drives a request/response protocol over a serial port from a background CommandRunner thread,
 * with a Watchdog thread that counts 100 ms ticks since the last send. The constructor opens the
 * port and starts both threads at once. The runner waits until start() has handed it the init and
 * poll command arrays and cleared pendingStart, then sends the init commands until all succeed in
 * one pass. After that it loops while started, giving a pending sync command priority over queued
 * async commands and the round-robin poll list. Each send writes a command, then hands the input
 * stream to the protocol handler until it reports a result or the watchdog expires; close() clears
 * the flags that end both loops.
 */
package com.galberio.nsio;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPort;
import Serialio.SerialPortLocal;

import app.config.Platform;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  Serial connection
 */

public final class SerialComm extends SerialConnection {

    SerialPort port;
    private SerInputStream fis;
    private SerOutputStream fos;

    Watchdog watchdog;
    private CommandRunner runner;

    /**
     * Opens a serial connection.
     *
     * @param  port Serial port name
     * @param  output Stream for debug info (ex. System.out)
     * @param  protocolHandler Handler for command processing
     */

    public SerialComm (String port,
                       int baud,
                       boolean multi,
                       Protocol protocolHandler,
                       PrintStream output,
                       int interval,
                       int watchdogDelay,
                       boolean errorReport)

        throws PortOpenException {

        try {

            this.handler = protocolHandler;
            this.log = output;
            // Fixed values are used in place of the interval, watchdog and error arguments: a 20
            // ms read delay and a limit of 10 watchdog ticks.
            this.interval = 20;
            this.watchdogLimit = 10;
            this.retryOnError = true;

            output.println ("Initializing serial (Serialio) port " + port + "...");

            SerialConfig config = new SerialConfig (port);
            // The line settings are fixed codes of the serial library and are not taken from the
            // baud argument.
            config.setBitRate (4);
            config.setDataBits (3);
            config.setStopBits (0);
            config.setParity (0);
            this.port = new SerialPortLocal (config);
            this.fis = new SerInputStream (this.port);
            this.fos = new SerOutputStream (this.port);

            // RTS is raised on every platform but Irix, where only a notice is printed.
            if (!Platform.isIrix()) {
                this.port.setRTS(true);
            }
            else {
                System.out.println ("New Serial I/O: ATTENZIONE! Sgi non supporta l'RTS!");
            }
            output.println ("serial init ok");

            // Creating the runner marks the connection open and starts the watchdog with the limit
            // set above, so the limits must be assigned before this line.
            this.runner = new CommandRunner (fis, fos, output);
            this.runner.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening becomes a PortOpenException; the cause is printed but not
            // attached to it.
            throw new PortOpenException("Can't open port " + port);
        }
    }

    /**
     * Exec an unscheduled synchronous RPC command (blocks the caller thread until execution is complete).
     */

    @Override
    public final void executeSync (byte[] command) throws Exception {

        log.println ("Sync execute (once): " + new String(command));
        // Sync commands need the runner's main loop, which only runs once started is set, so an
        // earlier call is refused with an exception.
        if (this.started) {
            this.runner.executeSync (command);
        }
        else {
            throw new Exception ("Cannot execute unscheduled command before protocol start!");
        }
    }

    /**
     * Configures the communication protocol with fixed timings; only the output stream is taken from the arguments.
     *
     * @param output Stream for debug info (ex. System.out)
     */

    @Override
    public final void configure(int commDelay, int watchdogDelay, PrintStream output, boolean errorReport) {

        // The running watchdog copied its limit when the runner built it, so the 5 set here does
        // not change it.
        this.interval = 20;
        this.watchdogLimit = 5;
        this.log = output;
        this.retryOnError = true;
    }

    /**
     * Starts the communication protocol, queueing commands.
     */

    @Override
    public final void start() {

        log.println ("Start comm");
        this.started = true;

        // Scheduled commands become the one-time init list and unscheduled ones the poll list.
        // Each array is sized first and filled in its vector's element order.
        byte[][] init = new byte[super.scheduledCommands.size()][];
        byte[][] poll = new byte[super.unscheduledCommands.size()][];

        Enumeration e = super.scheduledCommands.elements();

        for (int i = 0; e.hasMoreElements(); i++) {
            init[i] = (byte[])e.nextElement();
        }

        e = super.unscheduledCommands.elements();

        for (int i = 0; e.hasMoreElements(); i++) {
            poll[i] = (byte[])e.nextElement();
        }

        // These fields are filled before pendingStart is cleared, because the runner reads
        // initCommands as soon as it sees that flag drop.
        this.runner.initCommands = init;
        this.runner.pollCommands = poll;
        this.runner.pollDelay = interval;
        this.runner.reportErrors = retryOnError;

        super.pendingStart = false;
    }

    /**
     * Ends the communication protocol.
     */

    @Override
    public final void close() {

        // Clearing started ends the runner's main loop after its current command. Clearing
        // connected stops the watchdog's ticking within 100 ms.
        this.started = false;
        this.connected = false;

        log.println ("Closing serial port");

        try {
           // A failure to close the port is ignored so that the runner release below still
           // happens.
           port.close();
        }
        catch (IOException e) {
        }

        // A runner that start() never released gets empty lists, so that it ends.
        if (super.pendingStart) {
            this.runner.initCommands = new byte[0][];
            this.runner.pollCommands = new byte[0][];
            super.pendingStart = false;
        }
    }

    /**
     * Command runner class.
     */

    final class CommandRunner extends Thread {

        private boolean syncWaiting;
        boolean reportErrors;
        /**
         * Volatile because the caller's wait loop and run() read and write it from different
         * threads. It is true while a sync command awaits sending.
         */
        private volatile boolean syncPending = false;
        private PrintStream log;
        private InputStream input;
        private byte[] syncCommand;
        private boolean syncFlag = false;

        /**
         * Default constructor.
         *
         * @param input Serial input stream.
         * @param output Serial output stream.
         * @param log Stream for debug info.
         */

        CommandRunner (SerInputStream input, SerOutputStream output, PrintStream log) {

            super();

            this.input = input;
            this.log = log;

            SerialComm.this.connected = true;
            SerialComm.this.watchdog = new Watchdog (SerialComm.this.watchdogLimit);
            SerialComm.this.watchdog.start();
        }

        /**
         * Commands that run ahead of the poll list, taken first in, first out and resent until
         * they succeed.
         */
        private Vector<byte[]> asyncQueue = new Vector<byte[]>();

        /**
         * Removes and returns the head of the queue. The argument is not used, and the queue must
         * not be empty, which run() checks first.
         */
        private synchronized byte[] dequeue (byte[] what) {

            byte[] result;
            result = asyncQueue.elementAt(0);
            asyncQueue.removeElementAt(0);
            return result;
        }

        /**
         * Exec an unscheduled synchronous RPC command (blocks the caller thread until execution is complete).
         */

        public final synchronized void executeSync (byte[] command) throws InterruptedException {

            // Synchronized, so a second caller waits until the first sync command is done. The
            // caller then checks every 100 ms until run() clears syncPending.
            this.syncWaiting = true;
            // The command is set before the flag that hands it to run().
            this.syncCommand = command;
            this.syncPending = true;

            while (this.syncPending) {
                Thread.sleep (100);
            }

        }

        /**
         * Commands sent once to initialise the device.
         */

        byte[][] initCommands;

        /**
         * Commands sent in turn while the protocol runs.
         */

        byte[][] pollCommands;

        /**
         * Wait before each attempt to read a response.
         */

        int pollDelay;

        /**
         * Thread entry point.
         */

        @Override
        public final void run() {

            try {
                // Gives the device 600 ms to send whatever it emits on its own after the port
                // opens. Any bytes are printed with the top bit cleared, and reading goes on while
                // more arrive after each further 600 ms; any error here is ignored.
                Thread.sleep (600);
                System.out.print ("PnP String: ");
                if (this.input.available() == 0) {
                    System.out.println ("n/a");
                }else {
                    char c; do {
                        for (int i = 0; i < this.input.available(); i++) {
                            c = (char)this.input.read();
                            System.out.print ((char)(c & 0x7F));
                        }
                        Thread.sleep (600);
                    }while (this.input.available()>0);
                }
            }
            catch (Exception e) {
            }

            // If pendingStart is set, this waits until start() or close() clears it, then does one
            // read-only send with a null command. pendingStart is then false, so the surrounding
            // loops end; if it is already clear, the block is skipped.
            while (SerialComm.this.pendingStart) {

                int result = 1;

                while ((result != 0) && SerialComm.this.pendingStart) {

                    while (SerialComm.this.pendingStart) {
                        try {
                            Thread.sleep (100);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    this.log.println ("Executing: null");
                    result = sendCommand (null);

                    try {
                        Thread.sleep (100);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The index field belongs to the outer object. A failed init command sets it to -1,
            // which the loop increment turns into 0, so the whole list restarts: with three
            // commands and a failure on the second, the next send is the first again. The loop
            // ends only after every command succeeds in one pass, and an empty list is skipped.
            for (SerialComm.this.index = 0; SerialComm.this.index < initCommands.length; SerialComm.this.index++) {

                this.log.println ("Executing: " + new String(initCommands[SerialComm.this.index]));
                if (sendCommand(initCommands[SerialComm.this.index]) != 0) {
                    SerialComm.this.index = -1;
                }
            }

            // Each pass does one thing: a pending sync command first; else a 100 ms idle sleep
            // when there is nothing to send; else one queued async command, or the next poll
            // command when the queue is empty.
            for (int pollIndex = 0; SerialComm.this.started;) {

                System.gc();

                if (this.syncPending) {

                    this.log.println ("Executing: " + new String(this.syncCommand));

                    if (syncWaiting) {
                        // executeSync sets syncWaiting on each call, so a failed sync command is
                        // logged and dropped after one attempt.
                        if (sendCommand (this.syncCommand) != 0) {
                            SerialComm.this.handler.resetWatchdog();
                            this.log.println ("Unscheduled sync command error, ignoring");
                        }
                    }else {
                        while (sendCommand (this.syncCommand) != 0) {
                            SerialComm.this.handler.resetWatchdog();
                            this.log.println ("Unscheduled sync command error, retrying");
                        }
                    }

                    // Clearing the flag releases the caller waiting in executeSync, whether the
                    // send worked or not.
                    this.syncPending = false;

                }else if (this.asyncQueue.isEmpty() && (pollCommands.length == 0)) {

                    try {
                        Thread.sleep (100);
                    }
                    catch (InterruptedException e) {
                    }

                }else {

                    if (this.asyncQueue.isEmpty()) {

                        this.log.println ("Executing: " + new String(this.pollCommands[pollIndex]));

                        if (sendCommand (this.pollCommands[pollIndex]) != 0) {

                            // reportErrors, copied from retryOnError in start(), decides whether a
                            // failed poll resets the handler's watchdog. The failed poll command
                            // is not retried.
                            if (this.reportErrors) {
                                SerialComm.this.handler.resetWatchdog();
                            }
                            this.log.println ("Scheduled command error, ignoring");

                        }

                        // This branch reaches the poll list only when pollCommands is non-empty,
                        // so the modulus never divides by zero. With three commands the index goes
                        // 0, 1, 2, 0, and so on.
                        pollIndex = (pollIndex + 1) %
                                pollCommands.length;

                    }else {

                        byte[] command = dequeue(null);
                        this.log.println ("Executing: " + new String(command));

                        // An async command is resent until it succeeds, resetting the handler's
                        // watchdog after each failure. The poll list waits meanwhile.
                        while (sendCommand (command) != 0) {

                            SerialComm.this.handler.resetWatchdog();
                            this.log.println ("Unscheduled async command error, retrying");
                        }
                    }
                }
            }
        }

        /**
         * Send an RPC command, waiting the response to come back.
         *
         * @param command RPC command ASCII string, or null to only read
         * @return An error code
         */

        private int sendCommand (byte[] command) {

            try {

                // Restarting the count gives each command the full watchdog limit.
                SerialComm.this.watchdog.reset();

                if (command != null) {
                    SerialComm.this.port.putString(new String(command));
                }

                // A null command writes nothing and only reads.
                BufferedInputStream in = new java.io.BufferedInputStream (this.input);
                // Each round sleeps pollDelay, then returns 1 once the watchdog count passes its
                // limit: with a limit of 10, that is after 11 ticks of 100 ms, about 1.1 s with no
                // reset. Otherwise the handler is called again. It returns 1 while the response is
                // incomplete, and any other value ends the send; callers treat 0 as success.
                int flag; while (true) {

                    try {
                        Thread.sleep (pollDelay);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (SerialComm.this.watchdog.isExpired()) {
                        return 1; // watchdog expired
                    }else {

                        if ((flag = SerialComm.this.handler.process(command, in)) != 1) {
                            return flag;                           // processing finished: return the handler's result
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any exception, e.g. while writing, counts as failure code 1.
                e.printStackTrace();
                return 1;
            }
        }
    }

    /**
     * Checked-lockup watchdog class.
     */

    final class Watchdog extends Thread {

        /**
         * Ticks since the last reset; changed under the lock, read without it in isExpired.
         */
        private int count = 0;
        private int limit;

        private SerialComm owner;

        /**
         * Default constructor.
         *
         * @param limit Lockup timeout (in 100 ms ticks, 9999 disables it).
         */

        public Watchdog (int limit) {

            super();
            this.owner = SerialComm.this;
            this.limit = limit;
        }

        /**
         * Reset the countdown to zero.
         */

        public final void reset() {

            update (true);
        }

        /**
         * Check if the watchdog is going to bite down.
         *
         * @return True if the expiration date has come
         */

        public final boolean isExpired() {

            // 9999 disables expiry. Otherwise the count must exceed the limit, so a limit of 10
            // first expires at count 11.
            if (this.limit == 9999) {
                return false;
            }
            else if (this.limit < this.count) {
                return true;
            }else {
                return false;
            }
        }

        /**
         * Kicking the watchdog: clear the countdown or increase it, updating the status.
         */

        private synchronized void update (boolean clear) {

            if (clear) {
                this.count = 0;
            }else {
                this.count++;
            }
        }

        /**
         * Thread entry point.
         */

        @Override
        public final void run() {

            try {
                // Ticks every 100 ms for as long as the owning connection stays connected; close()
                // ends it.
                while (this.owner.connected) {
                    Thread.sleep (100);
                    update (false);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
