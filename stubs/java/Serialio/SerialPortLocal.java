// Stand-in for Serialio.SerialPortLocal (Serialio SerialPort library): a serial port of this machine, opened through jSerialComm.
package Serialio;

import java.io.IOException;

/**
 * Opens the port named in the configuration with its settings.
 */
public class SerialPortLocal extends SerialPort {

    public SerialPortLocal(SerialConfig config) throws IOException {
        super(config);
    }
}
