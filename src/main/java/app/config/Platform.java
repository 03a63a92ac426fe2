package app.config;

import com.fazecast.jSerialComm.SerialPort;

/**
 * What the program needs to know of the machine it runs on: the operating system and the names of
 * its serial ports, as the serial drivers open them.
 */
public final class Platform {

    public static boolean isWindowsCe() {
        // Exact match against os.name.
        return System.getProperty("os.name").equals("Windows CE");
    }

    public static boolean isIrix() {
        return System.getProperty("os.name").equals("Irix");
    }

    /**
     * COM1, COM2... on Windows, device paths (/dev/ttyS0...) elsewhere.
     */
    public static String[] getSerialPortNames() {
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] names = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            // "Windows CE" also starts with "Windows", so it gets COM names too. No ports gives an
            // empty array.
            names[i] = System.getProperty("os.name").startsWith("Windows") ? ports[i].getSystemPortName() : ports[i].getSystemPortPath();
        }
        return names;
    }
}
