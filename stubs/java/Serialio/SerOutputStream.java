// Stand-in for Serialio.SerOutputStream (Serialio SerialPort library): the output stream of a port, handed on to jSerialComm.
package Serialio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to the port.
 */
public class SerOutputStream extends OutputStream {

    private final OutputStream out;

    public SerOutputStream(SerialPort port) {
        out = port.port.getOutputStream();
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
