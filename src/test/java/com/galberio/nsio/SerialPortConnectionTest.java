package com.galberio.nsio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * The serial drivers: a "NET:host" port goes to the NET bridge (TCP 34000) of that host, a serial
 * port (SerialComm) is a pty that socat joins to the same bridge. The bridge sees what a driver
 * sends and reads the end of its connection.
 */
public class SerialPortConnectionTest {

    /**
     * This protocol returns 0 for any input, the result the IRMS reader gives for a good reply.
     */
    private static final Protocol ACCEPT_ALL = new Protocol() {
        @Override
        public int process(byte[] code, BufferedInputStream in) {
            return 0;
        }
    };

    private ServerSocket bridge;
    private Socket accepted;
    private SerialPortConnection connection;
    private SerialConnection other;
    private Process socat;
    private Socket peer;

    private void listen() throws Exception {
        bridge = new ServerSocket();
        // The flag must be set before bind so port 34000, possibly still in TIME_WAIT from the
        // previous test, can be bound again.
        bridge.setReuseAddress(true);
        bridge.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 34000));
        // accept throws SocketTimeoutException after 5 s instead of hanging when no driver
        // connects.
        bridge.setSoTimeout(5000);
    }

    /** Opens "NET:127.0.0.1" against a bridge on this machine, as IrmsSerialProtocol does. */
    private void open() throws Exception {
        listen();
        openNet();
        connection.start();
    }

    private void openNet() throws Exception {
        connection = new SerialPortConnection("NET:127.0.0.1", 1200, 8, 1, 0, true, ACCEPT_ALL, System.out, 20, 10, true);
        // The constructor has already connected, so this accept returns the driver's end.
        accepted = bridge.accept();
    }

    /** Opens SerialComm on a pty whose other end socat joins to the bridge. */
    private SerialComm openSerialComm() throws Exception {
        Path port = Files.createTempDirectory("serial-comm").resolve("port");
        // Output is discarded, with stderr merged in, so socat never blocks on a full pipe.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "tcp:127.0.0.1:34000")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // socat makes the pty before it connects
        peer = bridge.accept();
        // Once socat's connection is accepted, the pty link exists and can be opened.
        SerialComm comm = new SerialComm(port.toString(), 1200, true, ACCEPT_ALL, System.out, 20, 10, true);
        other = comm;
        return comm;
    }

    @After
    public void closeAll() throws Exception {
        // Drivers close first, then the bridge-side sockets, the server socket and socat.
        if (connection != null) {
            connection.close();
        }
        if (other != null) {
            other.close();
        }
        if (accepted != null) {
            accepted.close();
        }
        if (peer != null) {
            peer.close();
        }
        if (bridge != null) {
            bridge.close();
        }
        if (socat != null) {
            socat.destroy();
            // Waiting makes sure socat has exited before the next test binds 34000.
            socat.waitFor();
        }
    }

    @Test
    public void replyAfterNoiseIsReadFromTheSkippedPosition() throws Exception {
        open();
        byte[] noisyReply = "x\u0085V4142".getBytes(StandardCharsets.ISO_8859_1);
        SerialPortConnection.MarkableInputStream in = connection.new MarkableInputStream(new ByteArrayInputStream(noisyReply));
        // as IrmsSerialProtocol.process: mark, scan to the command letter, go back, skip the noise
        in.mark(500);
        assertEquals(7, in.available());
        while (in.read() != 'V') {
        }
        // reset goes back to the mark, and skip(1) drops only the 'x', so reading resumes at 0x85.
        in.reset();
        in.skip(1);
        byte[] buffer = new byte[8];
        // Reading 6 bytes at offset 1 leaves buffer[0] and buffer[7] zero. This shows the copy
        // lands at the offset and stops at the 6 remaining bytes.
        assertEquals(6, in.read(buffer, 1, 6));
        assertArrayEquals("\0\u0085V4142\0".getBytes(StandardCharsets.ISO_8859_1), buffer);
    }

    /** A bulk read fetches its input and copies what there is; read() gives the byte 0x85 as 133. */
    @Test
    public void bulkReadFetchesInputAndSingleReadGivesUnsignedBytes() throws Exception {
        open();
        byte[] reply = "\u0085V41".getBytes(StandardCharsets.ISO_8859_1);
        byte[] buffer = new byte[8];
        // It asks for 8 bytes and gets the 4 the stream holds; the rest of the buffer stays zero.
        assertEquals(4, connection.new MarkableInputStream(new ByteArrayInputStream(reply)).read(buffer, 0, 8));
        assertArrayEquals("\u0085V41\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1), buffer);
        // A fresh stream is used, so read() sees the first byte. As a signed byte 0x85 would be
        // -123, but read() must give 133.
        assertEquals(0x85, connection.new MarkableInputStream(new ByteArrayInputStream(reply)).read());
    }

    /** The IRMS reply reader: a reply of address and letter, noise before a reply, input past it. */
    @Test(timeout = 20000)
    public void irmsReplyIsReadAfterNoiseAndNotWaitedForPastItsEnd() throws Exception {
        // The bridge must listen before the protocol connects. The 20 s timeout fails the test if
        // the reader waits for input past a reply.
        listen();
        IrmsSerialProtocol protocol = new IrmsSerialProtocol("NET:127.0.0.1", System.out, null, 2);
        connection = (SerialPortConnection) protocol.port;
        accepted = bridge.accept();
        // an outlet command: its reply is the unit's address and the letter 'a'
        byte[] command = protocol.buildControlCommand(0, (byte) 0, (byte) 0);
        // process reads the reply from the given stream, not from the socket.
        assertEquals(0, protocol.process(command, reply("\u0085a")));
        assertEquals(0, protocol.process(command, reply("x\u0085a")));
        // more than one reply: out of step, an error at once
        assertEquals(2, protocol.process(command, reply("\u0085ax")));
    }

    private static BufferedInputStream reply(String text) {
        return new BufferedInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /** start() called after the runner has begun to wait for it still sends the commands. */
    @Test
    public void startAfterTheRunnerWaitsSendsTheCommands() throws Exception {
        listen();
        openNet();
        openSerialComm();
        // the runners wait for start() from about 0.6 s after they are made
        Thread.sleep(1000);
        for (SerialConnection driver : new SerialConnection[] {connection, other}) {
            // The command is queued before start, so it is the first thing each driver sends.
            driver.scheduledCommands.add("init".getBytes(StandardCharsets.ISO_8859_1));
            driver.start();
        }
        for (Socket end : new Socket[] {accepted, peer}) {
            byte[] sent = new byte[4];
            end.setSoTimeout(5000);
            // readFully needs all 4 bytes, and the 5 s socket timeout fails it instead of
            // blocking.
            new java.io.DataInputStream(end.getInputStream()).readFully(sent);
            assertEquals("init", new String(sent, StandardCharsets.ISO_8859_1));
        }
    }

    /** Closed before start(), a NET connection closes its socket and every thread it started ends. */
    @Test
    public void closeBeforeStartClosesTheSocketAndEndsTheWorker() throws Exception {
        listen();
        // Round 0 checks a SerialConnection and round 1 a SerialPortConnection, against the same
        // bridge.
        for (int i = 0; i < 2; i++) {
            Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
            other = i == 0 ? new SerialConnection("NET:127.0.0.1", 1200, 8, 1, 0, true, ACCEPT_ALL, System.out, 20, 10, true)
                    : new SerialPortConnection("NET:127.0.0.1", 1200, 8, 1, 0, true, ACCEPT_ALL, System.out, 20, 10, true);
            // Comparing with the earlier snapshot leaves the threads the constructor started.
            Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
            started.removeAll(before);
            try (Socket end = bridge.accept()) {
                other.close();
                end.setSoTimeout(5000);
                // -1 means the driver closed its socket; without that, the read times out after 5
                // s.
                assertEquals(-1, end.getInputStream().read());
            }
            for (Thread thread : started) {
                // Only the drivers' own thread classes must end; other threads started meanwhile
                // may live on.
                if (!thread.getClass().getName().startsWith("com.galberio.nsio.")) {
                    continue;
                }
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }
}
