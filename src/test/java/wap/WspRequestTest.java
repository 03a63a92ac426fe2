package wap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The session capabilities of a WSP Connect, whose sizes are uintvars.
 */
public class WspRequestTest {

	@Test
	public void connectCapabilitiesDecodeMultiOctetSizes() {
		WspRequest request = new WspRequest(null, (byte) 1);
		byte[] connect = {
				0x0A, 0x00, 0x01, 0x12, // WTP Invoke
				0x01, 0x10, 0x09, 0x00, // Connect, version 1.0, 9 octets of capabilities, no headers
				0x04, (byte) 0x80, (byte) 0x86, (byte) 0x8D, 0x20, // Client SDU size 100000 (three octets)
				0x03, (byte) 0x81, (byte) 0x8A, 0x00 }; // Server SDU size 1280 (two octets)
		System.arraycopy(connect, 0, request.buffer, 0, connect.length);
		request.packet.setLength(connect.length);
		WspConfig session = new WspConfig();
		request.parseCapabilities(session);
		assertEquals(100000, session.incomingMru);
		assertEquals(1280, session.outgoingMru);
	}
}
