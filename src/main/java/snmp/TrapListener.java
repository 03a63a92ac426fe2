/*
 * Runs as a background loop that receives SNMP traps on a UDP port (162 by default). It decodes
 * each datagram into a Message and passes the trap PDU to every registered TrapHandler in
 * registration order. A failure on one packet is printed and the loop moves on to the next. Only
 * failing to open the socket ends run, after a status message is shown.
 */
package snmp;

import Venus.UPSnmp;
import app.settings.TrapHandler;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Vector;

public final class TrapListener implements Runnable {

    private int port;
    private Vector<TrapHandler> listeners;

    public final void run() {
        System.out.println("Starting SNMP Manager/Trap listener on port " + port + "...");

        try {
            DatagramSocket snmpInterface = new DatagramSocket(port);
            // One 64 KiB buffer is reused for every packet. Decoding is bounded by
            // packet.getLength(), so bytes left over from a longer earlier packet are never read.
            byte data[] = new byte[65536];
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(data, data.length);
                    snmpInterface.receive(packet);
                    InetAddress addr = packet.getAddress();
                    int pt = packet.getPort();
                    SnmpTarget target = new SnmpTarget("", addr, pt);
                    new Session(snmpInterface, target, data, packet);
                    // The stream covers only the bytes this packet received. Decode errors land in
                    // the per-packet catch below.
                    Asn1Value response = Asn1Value.decode(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                    Message message = Message.fromBerTrap(response);
                    Iterator<TrapHandler> it = listeners.iterator();
                    while (it.hasNext()) {
                        TrapHandler listener = it.next();
                        // Every handler gets the same TrapPdu object.
                        listener.handleTrap(message.trapPdu);
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        } catch (SocketException ex) {
            UPSnmp.showStatus("PowerNETGuard", "Failed to initialize SNMP Trap listener!");
        }
    }

    public final void addListener(TrapHandler listener) {
        listeners.addElement(listener);
    }

    /**
     * Listen for traps on the standard trap port 162.
     */
    public TrapListener() {
        this(162);
    }

    public TrapListener(int port) {
        this.listeners = new Vector<TrapHandler>();
        this.port = port;
    }
}
