package snmp;

import java.net.InetAddress;

public interface PduHandler {
    /**
     * Receives a parsed message together with the target it concerns.
     */
    public void handleMessage(Message message, SnmpTarget target);

    /**
     * Receives the message that got no answer and the address it was sent to.
     */
    public void handleTimeout(Message message, InetAddress address);

    /**
     * Reports the error status and error index that the agent at the given address answered.
     */
    public void handleError(int errorStatus, int errorIndex, InetAddress address);

    public void close();
}
