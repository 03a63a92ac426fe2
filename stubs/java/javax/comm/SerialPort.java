// Stand-in for javax.comm.SerialPort (Java Communications API): an open serial port, handed on to jSerialComm.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open serial port. Reads block until at least one byte has arrived, as with javax.comm when
 * no receive timeout is set.
 */
public class SerialPort {

    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final com.fazecast.jSerialComm.SerialPort port;

    SerialPort(String name) throws IOException {
        port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        if (!port.openPort()) {
            throw new IOException("Port " + name + " cannot be opened");
        }
    }

    public InputStream getInputStream() {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    /**
     * Sets speed and framing; the javax.comm stop bit and parity codes are the same as
     * jSerialComm's.
     */
    public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) {
        // A refused setting goes unreported here; javax.comm throws
        // UnsupportedCommOperationException.
        port.setComPortParameters(baudrate, dataBits, stopBits, parity);
    }

    /**
     * Raises or lowers RTS (a pseudo-terminal has no RTS line, which is ignored).
     */
    public void setRTS(boolean rts) {
        if (rts) {
            port.setRTS();
        } else {
            port.clearRTS();
        }
    }

    public void close() {
        port.closePort();
    }
}
