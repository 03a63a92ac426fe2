package app.config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Wake-on-LAN: sends the magic packet (six 0xFF bytes, then the MAC address sixteen times) over UDP
 * to port 9. The [Network] wolbroadcast setting of jupsmon.ini, when present, replaces the
 * broadcast address given by the caller (e.g. 127.0.0.1 keeps the packet on this machine).
 */
public final class WakeOnLan {

    public static void wake(String broadcast, String mac) throws IOException {
        // jupsmon.ini is read from the working directory on each call. If it cannot be read, the
        // IOException reaches the caller and nothing is sent.
        String address = new IniFile("jupsmon.ini").getValue("Network", "wolbroadcast");
        if (address != null && address.length() > 0) {
            broadcast = address;
        }
        // A MAC written as 00:11:22:33:44:55 or 00-11-22-33-44-55; anything else throws.
        String[] parts = mac.split("[:\\-]");
        if (parts.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address: " + mac);
        }
        // 6 + 16 * 6 = 102 bytes.
        byte[] data = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++) {
            data[i] = (byte) 0xff;
        }
        for (int i = 6; i < data.length; i++) {
            // (i - 6) % 6 cycles through the six MAC bytes: i = 6, 12, 18 and so on all take the
            // first.
            data[i] = (byte) Integer.parseInt(parts[(i - 6) % 6], 16);
        }
        DatagramSocket socket = new DatagramSocket();
        socket.setBroadcast(true);
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(broadcast), 9));
        socket.close();
    }
}
