// Stand-in for Serialio.SerialPort (Serialio SerialPort library): an open serial port, handed on to jSerialComm.
package Serialio;

import java.io.IOException;

/**
 * An open serial port.
 */
public abstract class SerialPort {

    final com.fazecast.jSerialComm.SerialPort port;

    SerialPort(SerialConfig config) throws IOException {
        port = com.fazecast.jSerialComm.SerialPort.getCommPort(config.portName);
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        if (!port.openPort()) {
            throw new IOException("Port " + config.portName + " cannot be opened");
        }
        port.setComPortParameters(config.bitRate, config.dataBits, config.stopBits, config.parity);
    }

    public void setRTS(boolean rts) {
        if (rts) {
            port.setRTS();
        } else {
            port.clearRTS();
        }
    }

    /** Writes the string in the platform's default charset. */
    public void putString(String s) throws IOException {
        byte[] data = s.getBytes();
        if (port.writeBytes(data, data.length) != data.length) {
            throw new IOException("Write failed on " + port.getSystemPortPath());
        }
    }

    public void close() throws IOException {
        port.closePort();
    }
}
