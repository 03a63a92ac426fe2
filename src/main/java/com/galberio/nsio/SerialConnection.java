package com.galberio.nsio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

/**
 * Provides a generic serial port to which commands can be sent and responses
 * received. Uses the javax.comm API.
 *
 */
public class SerialConnection {

    /*
     * Class data.
     */
    volatile boolean     started             = false;
    volatile boolean     connected           = false;
    boolean              echoing             = false;
    Vector<byte[]>       scheduledCommands   = new Vector<byte[]>();
    Vector<byte[]>       unscheduledCommands = new Vector<byte[]>();
    volatile boolean     pendingStart = true;
    int                  index;
    int                  interval = 20;
    int                  watchdogLimit = 50;
    boolean              retryOnError;

    PrintStream     log = System.out;
    Protocol        handler;
    TerminalSession terminal;

    private CommandRunner        worker;
    private ResponseTimer        watchdog;

    CommPortIdentifier portId;
    SerialPort     serialPort;
    InputStream    input;
    OutputStream   output;

    /**
     * Creates new SerialConnection
     */
    public SerialConnection() {
    }

    /**
     * Creates new SerialConnection
     * @param identifier "USB", "NET" followed by a separator and the address,
     *        or the name of a serial port
     * @param baud
     * @param databits
     * @param stopbits
     * @param parity
     * @param echo
     *
     */
    @SuppressWarnings("unchecked")
	public SerialConnection(final String identifier, final int baud,
            final int databits, final int stopbits, final int parity,
            final boolean echo, final Protocol handler,
            final PrintStream stream, final int commInterval,
            final int watchdogCnt, final boolean ignoreErrors) throws PortOpenException {

        Properties props;

        try {
            // hang onto the handler
            this.handler = handler;
            log = stream;
            // These fields are always set to 20, 10 and true; the commInterval, watchdogCnt and
            // ignoreErrors arguments are not used.
            this.interval = 20;
            this.watchdogLimit = 10;
            this.retryOnError = true;
            /*
             * Prep the port.
             */
            log.println("Initializing serial port " + identifier + "...");
            // The identifier must be exactly "USB"; any other name beginning with "NET" takes the
            // network branch.
            if (identifier.equals("USB")) {

                USBConnector usb = new USBConnector();
                input = usb.getInputStream();
                output = usb.getOutputStream();

            } else {
                if (identifier.startsWith("NET")) {
                    // substring(4) skips "NET" plus one separator character, so "NET:host" passes
                    // on "host".
                    SocketConnection socket = new SocketConnection(identifier.substring(4,
                            identifier.length()));
                    input = socket.input;
                    output = socket.output;
                } else {
                    props = System.getProperties();
                    // The port name is put into the system property SERIAL_PORT_LIST before the
                    // port is looked up.
                    props.put("SERIAL_PORT_LIST", identifier);
                    System.setProperties(props);
                    portId = CommPortIdentifier.getPortIdentifier(identifier);
                    // The open waits up to 2000 ms for the port to become free.
                    serialPort = (SerialPort) portId.open("New serial i/o", 2000);
                    input = serialPort.getInputStream();
                    output = serialPort.getOutputStream();
                    // The port is always set to 1200 baud, 8N1; the baud, data bits, stop bits and
                    // parity arguments are not used.
                    serialPort.setSerialPortParams(1200,
                                        SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                                        SerialPort.PARITY_NONE);
                    serialPort.setRTS(true);
                }
            }

            log.println("serial init ok");

            /*
             * Start up the worker thread.
             */
            worker = new CommandRunner(input, output, log);
            // The worker starts here but waits until start() clears pendingStart.
            worker.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is turned into a PortOpenException that carries only the identifier; the
            // cause is printed, not chained.
            throw new PortOpenException("Can't open port " + identifier);
        }
    }

    /**
     * Creates new SerialConnection
     * @param identifier
     * @param baud
     * @param databits
     * @param stopbits
     * @param parity
     * @param echo
     *
     */
    @SuppressWarnings("unchecked")
	public SerialConnection(final String identifier, final int baud,
            final int databits, final int stopbits, final int parity,
            final boolean echo, final PrintStream stream) throws Exception {

        Properties props;

        log = stream;

        /*
         * Prep the port.
         */
        log.println("Initializing serial port " + identifier + "...");
        props = System.getProperties();
        props.put("SERIAL_PORT_LIST", identifier);
        System.setProperties(props);
        portId = CommPortIdentifier.getPortIdentifier(identifier);
        serialPort = (SerialPort) portId.open("New serial i/o", 2000);
        input = serialPort.getInputStream();
        output = serialPort.getOutputStream();
        // This constructor always uses 9600 baud, 8N1, creates no worker thread and opens a
        // terminal session instead.
        serialPort.setSerialPortParams(9600,
                            SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                            SerialPort.PARITY_NONE);
        serialPort.setRTS(true);

        log.println("serial init ok");
        
        terminal = new TerminalSession();
    }

    /**
     * Sends one-time synchronous data to the module (usually immediately).<p>
     * It is "synchronous" in the sense that it will block the caller until the
     * data is succesfully sent, contrasted to a scheduled sending.<p>
     * This method will throw an exception if protocol is not active at the time
     * of the call (this should be a rare case if the UI is written properly).
     *
     * @param data the array of data to send
     * @throws Exception when the protocol has not been started
     */
    public void executeSync(final byte[] data) throws Exception {
        log.println("Sync execute (once): " + new String(data));
        // Commands are refused until start() has set started.
        if (started) {
            worker.executeSync(data);
        } else {
            throw new Exception("Cannot execute unscheduled command "
                                                + "before protocol start!");
        }
    }

    /**
     * Sets the logging stream. The interval, watchdog limit and error
     * handling are set to fixed values; the given ones are not used.
     *
     * @param interval
     * @param watchdogLimit
     * @param stream the <b>PrintStream</b> to which logging will take place
     * @param ignore
     */
    public void configure(final int interval, final int watchdogLimit,
           final PrintStream stream, final boolean ignore) {
         // The given interval, watchdog limit and ignore flag are replaced by fixed values of 20,
         // 5 and true.
         this.interval = 20;
         this.watchdogLimit = 5;
         this.log = stream;
         this.retryOnError = true;
    }

    /**
     * Hands the queued commands to the worker thread and starts communication.
     */
    public void start() {
        log.println("Start comm");

        started = true;

        // The vectors are copied into arrays so the worker has a fixed snapshot; commands queued
        // after start are not seen.
        byte[][] scheduled = new byte[scheduledCommands.size()][];
        byte[][] unscheduled = new byte[unscheduledCommands.size()][];

        int     y = 0;

        Enumeration e = scheduledCommands.elements();
         while (e.hasMoreElements()) {
             scheduled[y++] = (byte[])e.nextElement();
         }

        int     x = 0;

        e = unscheduledCommands.elements();
         while (e.hasMoreElements()) {
             unscheduled[x++] = (byte[])e.nextElement();
         }

        // configure clears pendingStart, which releases the worker loop.
        worker.configure(scheduled, unscheduled, this.interval, this.retryOnError);
    }

    /**
     * Closes the connection.
     */
    public void close() {
        started = false;
        connected = false;
        log.println("Closing serial port");
        // USB and network connections have no serial port: closing their streams closes the
        // socket
        if (serialPort != null) {
            serialPort.close();
        } else if (input != null) {
            try {
                input.close();
                output.close();
            } catch (IOException e) {
            }
        }
        // A worker that start() never released is released with no commands, so that it ends
        if (pendingStart && worker != null) {
            worker.configure(new byte[0][], new byte[0][], interval, retryOnError);
        }
    }

    /**
     * Runs the sequence of data to the ups parts.
     */
    final class CommandRunner extends Thread {

        private byte[][] scheduledCommands;
        private byte[][] unscheduledCommands;
        private Vector<byte[]>   immediateCommands = new Vector<byte[]>();
        private int      commInterval;
        private InputStream  input;
        private OutputStream output;
        private volatile boolean syncPending = false;
        private boolean     ignoreErrors;
        private boolean     stopped = false;
        private byte[] syncData;
        private boolean     retryScheduled;
        private PrintStream log;

        /**
         * The CommandRunner constructor.
         * @param in The InputStream to use when retrieving data.
         * @param out The OutputStream to use when writing data.
         * @param stream The PrintStream to which this (and subordinate
         *        processes) will log.
         */
        private CommandRunner(final InputStream in, final OutputStream out, final PrintStream stream) {
            input = in;
            output = out;
            log = stream;
            connected = true;
            // The watchdog is created from the limit current at this point, before configure can
            // change it.
            watchdog = new ResponseTimer(watchdogLimit);
            /*
             * ...and start the watchdog timer.
             */
            watchdog.start();
        }

        /**
         * Supplies configuration data to this thread.
         * @param scheduled commands sent once at start
         * @param unscheduled commands sent repeatedly afterwards
         * @param interval
         * @param ignore
         */
        public final void configure(final byte[][] scheduled, final byte[][] unscheduled, final int interval, final boolean ignore) {
            this.scheduledCommands = scheduled;
            this.unscheduledCommands = unscheduled;
            this.commInterval = interval;
            this.retryScheduled = ignore;
            // This writes the outer pendingStart field that run() is polling.
            pendingStart = false;
        }

        /**
         * Pops data from the list of asynchronous data.
         * @return A stack-popped (synchronized) asynchronous data sequence.
         */
        private synchronized byte[] pollAsync(final byte[] thing) {
            // The caller must first make sure the queue is not empty, otherwise elementAt throws.
            byte[] x = immediateCommands.elementAt(0);
            immediateCommands.removeElementAt(0);
            return x;
        }

        /**
         * Queues a synchronous command and waits until it has been sent.
         */
        public final synchronized void executeSync(final byte[] data) throws InterruptedException {
            // Every synchronous command is sent once only, with errors ignored, because this sets
            // the flag to true.
            ignoreErrors = true;
            // The data is set before the flag that hands it to run().
            syncData = data;
            syncPending = true;
            // The caller polls every 100 ms until run() clears syncPending after sending.
            while (syncPending) {
                Thread.sleep(100);
            }
        }

        /**
         * Runs the logic for the thread, sending data as scheduled and
         * interrupting as necessary with synchronous data until the
         * connection is stopped.
         */
        @Override
        public final void run() {

            try {
             // The plug-and-play string is any bytes the device sends after 600 ms, printed with
             // the top bit cleared, and read again every 600 ms until no more bytes arrive.
             Thread.sleep(600);

             System.out.print("PnP String: ");
             if (input.available()==0) { System.out.println("n/a"); }
             else {
                 do {
                     for (int x=0; x<input.available(); x++) {
                        System.out.print((char)(input.read() & 0x7F));
                     }
                  Thread.sleep(600);
                 }
                 while (input.available()>0);
             }
            } catch (Exception e) { }

            // Once pendingStart clears, one read with no command is made and repeated every 100 ms
            // only while pendingStart is still set, so in practice it runs a single time.
            while (pendingStart) {
            int result = 1;
            while (result != 0 && pendingStart) {

                while (pendingStart) {
 
                    /*
                     * Don't spin the CPU needlessly.
                     */
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                log.println("Executing: null");
                result = sendCommand(null);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            }
            /*
             * Send the initialization commands once, starting over from the
             * first one whenever one of them fails.
             */
            index = 0;

            int result;

            // A failure sets index to -1 so the increment restarts at 0; a command that always fails
            // keeps this loop running for ever.
            while (index < scheduledCommands.length) {
                log.println("Executing: " + new String(scheduledCommands[index]));
                result = sendCommand(scheduledCommands[index]);
                if (result != 0) {
                    index = -1;
                }
                index++;
            }

            /*
             * Steady state loop, cycling through the repeated commands.
             */
            int count=0;
            // Priority order: a pending sync command, then sleeping when idle, then queued
            // commands ahead of the repeated ones.
            while (started) {

                /*
                 * Run a pending synchronous command first.
                 */
                if (syncPending) {
                    log.println("Executing: " + new String(syncData));
                    if (ignoreErrors) {
                        if (sendCommand(syncData) != 0) {
                            handler.resetWatchdog();
                            log.println("Unscheduled sync command error, ignoring");
                        }
                    } else {
                        // With ignoreErrors false a failing sync command is resent until it
                        // succeeds, resetting the protocol watchdog each time.
                        while (sendCommand(syncData) != 0) {
                            handler.resetWatchdog();
                            log.println("Unscheduled sync command error, retrying");
                        }
                    }
                    syncPending = false;
                } else if (immediateCommands.isEmpty() && (unscheduledCommands.length == 0)) {

                    /*
                     * Nothing to do -- don't spin the CPU needlessly.
                     */
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        /*
                         * Ignore it.
                         */
                    }
                } else {

                    /*
                     * If a scheduled or queued operation is pending, then
                     * service it.
                     */
                    if (immediateCommands.isEmpty()) {
                        try {
                            // Repeated commands are paced by commInterval milliseconds between
                            // sends.
                            Thread.sleep(commInterval);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                        log.println("Executing: "+ new String(unscheduledCommands[count]));

                        if (sendCommand(unscheduledCommands[count]) != 0) {
                            if (retryScheduled) {
                                handler.resetWatchdog();
                            }
                            log.println("Scheduled command error, ignoring");
                        }

                        // progress through the repeated commands
                        count = (count + 1) % unscheduledCommands.length;

                    } else {
                        /*
                         * Do one queued command, retrying until it succeeds.
                         */
                        
                        byte[] socketCommand = pollAsync(null);

                        log.println("Executing: " + new String(socketCommand));
                        // A queued command that keeps failing blocks this loop.
                        while (sendCommand(socketCommand) != 0) {
                            handler.resetWatchdog();
                            log.println("Unscheduled async command error, retrying");
                        }
                    }
                }
            }
        }

        /**
         * Executes a serial command.
         * @param data The data to send to the port and for which a response
         *        will be received.
         */
        private int sendCommand(final byte[] data) {
            int returnStatus;

            try {

                /*
                 * Reset the watchdog.
                 */
                watchdog.reset();

                /*
                 * When data is null nothing is written; only the response
                 * is read.
                 */
                  if ((data != null) ) {
                       output.write(data);
                  }

                 // A new buffered stream is wrapped around input for every command, so bytes it
                 // reads ahead are lost afterwards.
                 BufferedInputStream bIn = new BufferedInputStream(input);
                /*
                 * Next, wait for a response (or watchdog timeout).
                 */
                do {
                    /*
                     * No CPU-spingning.
                     */
                    try {
                        sleep(20);
                    } catch (Exception y) {
                        y.printStackTrace();
                    }
                    /*
                     * In the case of watchdog timeout, return failure.
                     */
                    if (watchdog.isExpired()) {
                        // A timeout reports 1, the same value a protocol uses for "more data
                        // needed".
                        return 1;
                    }
                } while ((returnStatus = handler.process(data, bIn)) == 1);

                return returnStatus;

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception is reported as failure status 1.
                return 1;
            }
        }

    }

    /**
     * Counts 100 ms ticks since the last reset so that a command waiting for
     * a response can time out.
     */
    final class ResponseTimer extends Thread {

        private int count = 0;
        private int limit;

        /**
         * Creates the timer.
         * @param ticks The number of 100 ms ticks before the timer expires;
         *        9999 disables expiry.
         */
        public ResponseTimer(final int ticks) {
            // The limit counts 100 ms ticks, so a limit of 10 expires after just over one second.
            limit = ticks;
        }

        /**
         * Resets the watchdog.
         */
        public final void reset() {
            resetOrIncrement(true);
        }

        /**
         * If expired, returns <b>true</b>.
         */
        public final boolean isExpired() {
            if (limit == 9999) {
                return false;
            }
            // Expiry needs count to pass the limit, so a limit of 10 expires on the eleventh tick.
            if (limit < count) {
                return true;
            }
            return false;
        }

        /**
         * Resets or advances the counter.
         */
        private synchronized void resetOrIncrement(final boolean reset) {
            // Reset and increment are synchronized so a reset from the worker is not lost to a
            // concurrent tick.
            if (reset) {
                count = 0;
            } else {
                count++;
            }
        }

        /**
         * Advances the counter every 100 ms while the connection is open.
         */
        @Override
        public final void run() {
            try {
                // The timer stops once connected is false and is not restarted by this class.
                while (connected) {
                    sleep(100);
                    resetOrIncrement(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Interface for sending raw text to an active connection in order to
     * bypass existing protocols.
     */
    final class TerminalSession {

        public final byte[] sendAndExpect(final byte[] command,
                                                        final String expect) {
            long endTime;
            byte[] data;
            BufferedInputStream bIn;

            log.println("Terminal execute: " + new String(command));
            try {
                /*
                 * Wait at least the first second.
                 */
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int y = 0; y < command.length; y++) {
                try {
                    Thread.sleep(100);
                    try {
                        output.write(command[y]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (InterruptedException e) {
                    /*
                     * Ignore and continue.
                     */
                }
            }

            bIn = new BufferedInputStream(input);
            // The mark lets reset() go back to this point while at most 500 bytes have been read;
            // the 10 s wait starts only after all bytes are written.
            bIn.mark(500);

            /*
             * Get the return checking for early completion against the
             * expectation string and allowing only 10 seconds max for this.
             */
            endTime = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < endTime) {

                try {

                    Thread.sleep(20);

                    if (bIn.available() > 0) {

                        data = new byte[bIn.available()];
                        bIn.read(data);
                        String recAndCheck = new String(data);

                        /*
                         * If the response does not end with the test string,
                         * then allow it to revert and continue to empty the
                         * queue.
                         */
                        if (!recAndCheck.endsWith(expect)) {
                            // A chunk that does not end with expect is pushed back and read again
                            // together with later bytes, so expect is checked against the end of
                            // all data so far.
                            bIn.reset();
                            bIn.mark(500);
                            continue;
                        } else {
                            return data;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /*
             * If the connection times out, return null to the caller to
             * allow it to handle the dropped connection.
             */
            System.out.println("Terminal timeout");
            // Null tells the caller that expect was not seen within 10 seconds.
            return null;
        }
    }
}
