/*
 * Exercises the SNMPv1 BER codec both ways. A GET request is built and its bytes are compared with
 * an expected encoding. A response and a v1 trap, written as hex text, are decoded through
 * Asn1Value.decode and then Message.fromBer or fromBerTrap, and their fields are checked. Two
 * smaller tests cover LimitedInputStream and the length of an encoded OCTET STRING.
 */
package snmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * SNMPv1 codec: a GET request as it goes out, a response and a v1 trap as they come in.
 */
public class CodecTest {

	/**
	 * Pairs must be separated by exactly one space: a double space yields an empty part, and
	 * parseInt throws on it. Each pair is read in base 16 and narrowed to a byte, so "ff" becomes
	 * -1.
	 */
	private static byte[] hex(String s) {
		String[] parts = s.trim().split(" ");
		byte[] b = new byte[parts.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return b;
	}

	private static Asn1Value decode(String s) throws Exception {
		return Asn1Value.decode(new ByteArrayInputStream(hex(s)));
	}

	@Test
	public void getRequestEncodes() {
		// 160 is 0xa0, the tag byte that the expected encoding carries right after the community.
		Pdu pdu = new Pdu(160);
		pdu.requestId = 1;
		Vector<Object> oids = new Vector<Object>();
		oids.addElement(new ObjectId("1.3.6.1.2.1.33.1.1.1.0"));
		pdu.addVarBinds(oids);
		// The whole message is compared, so a wrong length byte, version or community fails here,
		// not only a wrong PDU.
		assertArrayEquals(hex("30 28 02 01 00 04 06 70 75 62 6c 69 63 a0 1b 02 01 01 02 01 00 02 01 00 30 10 30 0e"
				+ " 06 0a 2b 06 01 02 01 21 01 01 01 00 05 00"),
				new Message("public", pdu).toBer().toBytes());
	}

	@Test
	public void responseDecodes() throws Exception {
		Message m = Message.fromBer(decode("30 7f 02 01 00 04 06 70 75 62 6c 69 63 a2 72 02 01 07 02 01 00 02 01 00"
				+ " 30 67 30 0f 06 0a 2b 06 01 02 01 21 01 02 01 00 02 01 02"
				+ " 30 13 06 0a 2b 06 01 02 01 21 01 01 05 00 04 05 55 50 53 2d 31"
				+ " 30 1a 06 0c 2b 06 01 02 01 21 01 06 02 01 02 01 06 0a 2b 06 01 02 01 21 01 06 03 03"
				+ " 30 10 06 0a 2b 06 01 02 01 21 01 02 02 00 41 02 01 2c"
				+ " 30 11 06 0a 2b 06 01 02 01 21 01 02 03 00 43 03 01 e2 40"));
		assertEquals(7, m.pdu.requestId);
		VarBind[] v = m.pdu.getVarBinds();
		assertEquals(5, v.length);
		assertEquals("1.3.6.1.2.1.33.1.2.1.0", v[0].oid.getOid().toString());
		// assertEquals compares objects here, so the decoded value must be a Long; an Integer 2
		// would not be equal.
		assertEquals(Long.valueOf(2), v[0].value.value);
		assertEquals("UPS-1", v[1].value.value);
		assertEquals("1.3.6.1.2.1.33.1.6.3.3", v[2].value.value.toString());
		assertEquals(Long.valueOf(300), v[3].value.value);
		assertEquals(Long.valueOf(123456), v[4].value.value);
	}

	@Test
	public void trapDecodesOneAndFourByteTimestamp() throws Exception {
		Message m = Message.fromBerTrap(decode("30 38 02 01 00 04 06 70 75 62 6c 69 63 a4 2b"
				+ " 06 07 2b 06 01 02 01 21 02 40 04 7f 00 00 01 02 01 06 02 01 01 43 01 64"
				+ " 30 11 30 0f 06 0a 2b 06 01 02 01 21 01 02 03 00 02 01 0f"));
		TrapPdu trap = m.trapPdu;
		assertEquals("1.3.6.1.2.1.33.2", trap.enterprise.toString());
		assertArrayEquals(new int[] {127, 0, 0, 1}, trap.agentAddress);
		assertEquals(6, trap.genericTrap);
		assertEquals(1, trap.specificTrap);
		assertEquals(100, trap.timeStamp);
		assertEquals(Long.valueOf(15), trap.varBinds.elementAt(0).value.value);

		// The same trap with the timestamp widened from one byte to four; the message length and
		// the PDU length each grow by three to match.
		m = Message.fromBerTrap(decode("30 3b 02 01 00 04 06 70 75 62 6c 69 63 a4 2e"
				+ " 06 07 2b 06 01 02 01 21 02 40 04 7f 00 00 01 02 01 06 02 01 01 43 04 01 31 2d 00"
				+ " 30 11 30 0f 06 0a 2b 06 01 02 01 21 01 02 03 00 02 01 0f"));
		assertEquals(20000000, m.trapPdu.timeStamp);
	}

	@Test
	public void limitedStreamStopsAtItsTotal() throws Exception {
		LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(hex("02 01 07 05 00")), 3);
		// The source holds five bytes but the limit is three, so a read asking for five gets three
		// and the next read reports end of stream.
		assertEquals(3, in.read(new byte[5], 0, 5));
		assertEquals(-1, in.read());
	}

	@Test
	public void octetStringLengthCountsBytes() {
		String s = "caff\u00e8";
		byte[] text = s.getBytes();
		byte[] ber = new Asn1Value(s).toBytes();
		// The reference is the default-charset byte count, so the short-form length byte must
		// count encoded bytes rather than the five chars. The total adds one tag byte and one
		// length byte.
		assertEquals(text.length, ber[1]);
		assertEquals(text.length + 2, ber.length);
	}
}
