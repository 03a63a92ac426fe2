// Stand-in for Serialio.SerialConfig (Serialio SerialPort library): port name and line settings given as setting codes.
package Serialio;

/**
 * Port name and line settings. The setters take setting codes, not literal values: SerialComm asks
 * code 4 for the 1200 baud its sibling connections use, and code 3 for 8 data bits.
 */
public class SerialConfig {

    private static final int[] BIT_RATES = {110, 150, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200};

    final String portName;
    int bitRate = 9600;
    int dataBits = 8;
    int parity = 0;
    int stopBits = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;

    public SerialConfig(String portName) {
        this.portName = portName;
    }

    public void setBitRate(int code) {
        bitRate = BIT_RATES[code];
    }

    /** Codes 0 to 3 stand for 5 to 8 data bits. */
    public void setDataBits(int code) {
        dataBits = code + 5;
    }

    /** Codes 0 one stop bit, 1 two stop bits. */
    public void setStopBits(int code) {
        stopBits = code == 1 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS : com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
    }

    /** Codes 0 none, 1 odd, 2 even, 3 mark, 4 space, as in jSerialComm. */
    public void setParity(int code) {
        parity = code;
    }
}
