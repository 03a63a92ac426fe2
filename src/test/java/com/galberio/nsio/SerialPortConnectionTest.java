package com.galberio.nsio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/**
 * The connection used on Windows 98: a "NET:host" port goes to the NET bridge (TCP 34000) of that
 * host, and its input stream hands over a reply found after noise.
 */
public class SerialPortConnectionTest {

    private ServerSocket bridge;
    private Socket accepted;
    private SerialPortConnection connection;

    /** Opens "NET:127.0.0.1" against a bridge on this machine, as UpsSerialProtocol does. */
    private void open() throws Exception {
        bridge = new ServerSocket();
        bridge.setReuseAddress(true);
        bridge.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 34000));
        bridge.setSoTimeout(5000);
        Protocol protocol = new Protocol() {
            @Override
            public int process(byte[] code, BufferedInputStream in) {
                return 0;
            }
        };
        connection = new SerialPortConnection("NET:127.0.0.1", 1200, 8, 1, 0, true, protocol, System.out, 20, 10, true);
        connection.start();
        accepted = bridge.accept();
    }

    @After
    public void closeAll() throws Exception {
        if (connection != null) {
            connection.close();
        }
        if (accepted != null) {
            accepted.close();
        }
        if (bridge != null) {
            bridge.close();
        }
    }

    @Test
    public void replyAfterNoiseIsReadFromTheSkippedPosition() throws Exception {
        open();
        byte[] noisyReply = "x\u0085V4142".getBytes(StandardCharsets.ISO_8859_1);
        SerialPortConnection.MarkableInputStream in = connection.new MarkableInputStream(new ByteArrayInputStream(noisyReply));
        // as UpsSerialProtocol.process: mark, scan to the command letter, go back, skip the noise
        in.mark(500);
        assertEquals(7, in.available());
        while (in.read() != 'V') {
        }
        in.reset();
        in.skip(1);
        byte[] buffer = new byte[8];
        assertEquals(6, in.read(buffer, 1, 6));
        assertArrayEquals("\0\u0085V4142\0".getBytes(StandardCharsets.ISO_8859_1), buffer);
    }
}
