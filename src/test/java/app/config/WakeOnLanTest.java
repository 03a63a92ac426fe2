package app.config;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

/**
 * Wake-on-LAN from the advanced control dialog: the magic packet reaches this machine through the
 * [Network] wolbroadcast setting (UDP port 9, so the test binds it as root, as in CI).
 */
public class WakeOnLanTest {

	@Test
	public void magicPacketReachesThisMachine() throws Exception {
		assertEquals("127.0.0.1", new IniFile("jupsmon.ini").getValue("Network", "wolbroadcast"));
		DatagramSocket socket = new DatagramSocket(9, InetAddress.getByName("127.0.0.1"));
		try {
			// Fails after 3 s instead of hanging when no packet arrives.
			socket.setSoTimeout(3000);
			WakeOnLan.wake("255.255.255.255", "00:1a:2B:3c:4d:5e");
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			socket.receive(packet);
			// Six 0xff bytes then the MAC 16 times: 6 + 16 * 6 = 102 bytes.
			assertEquals(102, packet.getLength());
			byte[] data = packet.getData();
			for (int i = 0; i < 6; i++) {
				assertEquals((byte) 0xff, data[i]);
			}
			// Mixed-case hex in the MAC string gives these bytes.
			byte[] mac = {0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e};
			for (int i = 6; i < 102; i++) {
				assertEquals(mac[(i - 6) % 6], data[i]);
			}
		} finally {
			socket.close();
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void macWithoutSixBytesIsRefused() throws Exception {
		// Three bytes instead of six must be refused.
		WakeOnLan.wake("255.255.255.255", "00:1a:2b");
	}
}
