// Stand-in for javax.comm.CommPortIdentifier (Java Communications API): names a port and opens it through jSerialComm.
package javax.comm;

import java.io.IOException;

/**
 * Identifies one serial port by name: a system name such as "ttyS0" or "COM1", or a device path
 * such as a pseudo-terminal "/dev/pts/3".
 */
public class CommPortIdentifier {

    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    /**
     * Returns the identifier of the named port.
     *
     * @throws IOException when the name is empty
     */
    public static CommPortIdentifier getPortIdentifier(String portName) throws IOException {
        if (portName == null || portName.length() == 0) {
            throw new IOException("No such port: " + portName);
        }
        return new CommPortIdentifier(portName);
    }

    /**
     * Opens the port for the given owner; the port is opened at once or not at all, so the
     * timeout is not needed.
     *
     * @throws IOException when the port cannot be opened
     */
    public SerialPort open(String appName, int timeout) throws IOException {
        // Ignores both arguments; javax.comm records the owner and waits the timeout.
        return new SerialPort(name);
    }

    public String getName() {
        return name;
    }
}
