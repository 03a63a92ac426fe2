// Stand-in for Serialio.SerInputStream (Serialio SerialPort library): the input stream of a port, handed on to jSerialComm.
package Serialio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what the port receives; a read blocks until at least one byte has arrived.
 */
public class SerInputStream extends InputStream {

    private final InputStream in;

    public SerInputStream(SerialPort port) {
        in = port.port.getInputStream();
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }
}
