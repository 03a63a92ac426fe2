package snmp;

import java.net.InetAddress;

public interface PduHandler {
    /**
     * Receives a parsed message together with the target it concerns.
     */
    public void handleMessage(Message message, SnmpTarget target);

    public void handleSender(Message message, InetAddress address);

    /**
     * Reports an error for the given address; both codes are passed unnamed.
     */
    public void handleError(int i, int i2, InetAddress address);

    public void close();
}
