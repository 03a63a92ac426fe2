package app.config;

import com.galberio.nsio.SerialDevice;

/**
 * Sends one text message through a GSM modem on a serial port, with AT commands: the init
 * string, the SMS centre (AT+CSCA, left out when empty), the send string followed by the quoted
 * number, answered by the "> " prompt, then the text ended by Ctrl-Z. Failures are printed,
 * never thrown.
 */
public final class SmsSender {

    /**
     * @param port the serial port of the modem
     * @param smsCentre the SMS centre number
     * @param initString the modem init command, e.g. "AT+CMGF=1" (text mode)
     * @param sendString the send command before the number, e.g. "AT+CMGS="
     * @param number the recipient
     * @param text the message
     */
    public static void send(String port, String smsCentre, String initString, String sendString, String number, String text) {
        SerialDevice modem = null;
        try {
            modem = new SerialDevice(port, System.out);
            // Every command ends with a carriage return.
            modem.query((initString + "\r").getBytes(), "OK\r\n");
            // A null smsCentre throws NullPointerException here. It is caught below, so the
            // message is not sent.
            if (smsCentre.length() > 0) {
                modem.query(("AT+CSCA=\"" + smsCentre + "\"\r").getBytes(), "OK\r\n");
            }
            modem.query((sendString + "\"" + number + "\"\r").getBytes(), "> ");
            // The text goes only after the "> " prompt, and Ctrl-Z ends it.
            modem.query((text + "\u001a").getBytes(), "OK\r\n");
        } catch (Exception e) {
            System.out.println("SMS to " + number + " not sent");
            e.printStackTrace();
        } finally {
            if (modem != null) {
                // The port is closed whether or not a step failed.
                modem.close();
            }
        }
    }
}
