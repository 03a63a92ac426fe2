package wap;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/**
 * The session capabilities of a WSP Connect, whose sizes are uintvars, and the form data of a Post.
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
		Session session = new Session();
		request.parseCapabilities(session);
		assertEquals(100000, session.incomingMru);
		assertEquals(1280, session.outgoingMru);
	}

	/** A Post of form data, connectionless (TID first) in mode 0, after a WTP Invoke header in mode 1. */
	private static WspRequest post(int headerMode, String uri, byte[] headers, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		if (headerMode == 1)
			pdu.write(new byte[] { 0x0A, 0x00, 0x01, 0x12 }, 0, 4);
		else
			pdu.write(0x01);
		pdu.write(0x60);
		uintvar(pdu, uri.length());
		uintvar(pdu, 1 + headers.length);
		pdu.write(uri.getBytes(), 0, uri.length());
		pdu.write(0x92); // application/x-www-form-urlencoded
		pdu.write(headers, 0, headers.length);
		pdu.write(body.getBytes(), 0, body.length());
		WspRequest request = new WspRequest(null, (byte) headerMode);
		System.arraycopy(pdu.toByteArray(), 0, request.buffer, 0, pdu.size());
		request.packet.setLength(pdu.size());
		return request;
	}

	/** 7 bits an octet, the high bit set on all octets but the last. */
	private static void uintvar(ByteArrayOutputStream out, int value) {
		for (int shift = 28; shift > 0; shift -= 7)
			if (value >> shift != 0)
				out.write(0x80 | (value >> shift) & 0x7F);
		out.write(value & 0x7F);
	}

	@Test
	public void postParametersEndWithTheirValue() {
		assertEquals("3", post(0, "snmp", new byte[0], "ups=3").getParameters().get("ups"));
	}

	@Test
	public void postThroughWtpIsParsed() {
		assertEquals("3", post(1, "snmp", new byte[0], "ups=3").getParameters().get("ups"));
	}

	@Test
	public void postBodyFillingTheBufferIsRead() {
		char[] pad = new char[1400 - 9 - 10];
		Arrays.fill(pad, 'x');
		WspRequest request = post(0, "snmp", new byte[0], "ups=3&pad=" + new String(pad));
		assertEquals(1400, request.packet.getLength());
		assertEquals("3", request.getParameters().get("ups"));
		assertEquals(pad.length, request.getParameters().get("pad").length());
	}

	@Test
	public void postWithLongUriAndHeadersIsRead() {
		char[] path = new char[300];
		Arrays.fill(path, 'a');
		byte[] accepts = new byte[300];
		for (int i = 0; i < accepts.length; i += 2) {
			accepts[i] = (byte) 0x80; // Accept: application/vnd.wap.wmlc
			accepts[i + 1] = (byte) 0x94;
		}
		assertEquals("3", post(0, new String(path) + "/snmp", accepts, "ups=3").getParameters().get("ups"));
	}

	@Test
	public void headerAfterALengthQuotedValueIsRead() throws Exception {
		ByteArrayOutputStream headers = new ByteArrayOutputStream();
		byte[] accept = "application/vnd.wap.multipart.related\0".getBytes();
		headers.write(0x80); // Accept, its media type with a q parameter of 0.5
		headers.write(0x1F);
		headers.write(accept.length + 2);
		headers.write(accept, 0, accept.length);
		headers.write(0x80);
		headers.write(0x33);
		byte[] authorization = "\u0087\u000B\u0080user\0pass\0".getBytes("ISO-8859-1");
		headers.write(authorization, 0, authorization.length);
		WspRequest request = post(0, "snmp", headers.toByteArray(), "ups=3");
		request.getParameters();
		Field credentials = WspRequest.class.getDeclaredField("credentials");
		credentials.setAccessible(true);
		NameValuePair user = (NameValuePair) credentials.get(request);
		assertEquals("user", user.name);
		assertEquals("pass", user.value);
	}
}
