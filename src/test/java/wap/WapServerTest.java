package wap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import Venus.UPSnmp;
import app.pages.SnmpPage;
import app.settings.DeviceNode;
import app.settings.UpsManagerFrame;

/**
 * The WAP server as UPSnmp.main starts it: WSP without WTP on UDP 9200, and the default mode,
 * WSP over WTP on 9201 (the ports are fixed by WapServer.start), with the device tree of the main
 * window behind them.
 */
public class WapServerTest {

	private static DeviceNode inAlarm, quiet;
	private static int alarmIndex;
	private static DatagramSocket client;

	@BeforeClass
	public static void startServers() throws Exception {
		// as UPSnmp.main does, with the main window its static initialiser builds
		SnmpPage.setUpsManager(UPSnmp.mainFrame);
		WapServer.cleanupInterval = 200;
		WtpResponder.retryInterval = 300;
		for (final String port : new String[] { "9200", "9201" }) {
			new Thread(new Runnable() {
				public void run() {
					WapServer.start(new String[] { "-p", port, "-d", "./wap/compilati", "-t", "1" }, null);
				}
			}).start();
		}
		DefaultTreeModel model = UpsManagerFrame.getTreeModel();
		DeviceNode root = (DeviceNode) model.getRoot();
		inAlarm = new DeviceNode("WAP-A", "127.0.0.1", 16161, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", 10);
		quiet = new DeviceNode("WAP-B", "127.0.0.1", 16162, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", 10);
		inAlarm.alarms[2] = true;
		root.add(inAlarm);
		root.add(quiet);
		model.reload();
		alarmIndex = Arrays.asList(UpsManagerFrame.getAllNodes()).indexOf(inAlarm);
		Thread.sleep(500);
	}

	@Before
	public void openClient() throws Exception {
		client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		client.setSoTimeout(3000);
	}

	@After
	public void closeClient() {
		client.close();
	}

	@AfterClass
	public static void removeNodes() {
		inAlarm.removeFromParent();
		quiet.removeFromParent();
		UpsManagerFrame.getTreeModel().reload();
		WapServer.cleanupInterval = 120000;
		WtpResponder.retryInterval = 3000;
	}

	/** A connectionless WSP Get: TID, type 0x40, URI length, URI. */
	private static byte[] get(String uri) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x01);
		pdu.write(0x40);
		pdu.write(uri.length());
		pdu.write(uri.getBytes(), 0, uri.length());
		return pdu.toByteArray();
	}

	/** A WTP Invoke (class 2, last packet) carrying a connection-mode WSP PDU. */
	private static byte[] invoke(int tid, byte... wsp) {
		byte[] pdu = new byte[4 + wsp.length];
		pdu[0] = 0x0A;
		pdu[1] = (byte) (tid >> 8);
		pdu[2] = (byte) tid;
		pdu[3] = 0x12;
		System.arraycopy(wsp, 0, pdu, 4, wsp.length);
		return pdu;
	}

	private static byte[] wspGet(String uri) {
		byte[] wsp = new byte[2 + uri.length()];
		wsp[0] = 0x40;
		wsp[1] = (byte) uri.length();
		System.arraycopy(uri.getBytes(), 0, wsp, 2, uri.length());
		return wsp;
	}

	private static void send(int port, byte[] pdu) throws Exception {
		client.send(new DatagramPacket(pdu, pdu.length, InetAddress.getByName("127.0.0.1"), port));
	}

	private static byte[] receive() throws Exception {
		DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
		client.receive(reply);
		return Arrays.copyOf(reply.getData(), reply.getLength());
	}

	private static byte[] exchange(int port, byte[] pdu) throws Exception {
		send(port, pdu);
		return receive();
	}

	private static String text(byte[] reply) {
		return new String(reply, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	public void homePageListsTheDeviceInAlarm() throws Exception {
		byte[] reply = exchange(9200, get("/"));
		assertEquals(0x01, reply[0]);
		assertEquals(0x04, reply[1]);
		assertEquals(0x20, reply[2]);
		String page = text(reply);
		assertTrue(page, page.contains("UPS in alarm:"));
		assertTrue(page, page.contains("snmp?ups=" + alarmIndex + "\0"));
		assertTrue(page, page.contains("WAP-A"));
		assertFalse(page, page.contains("WAP-B"));
		// the page is WBXML: header, then the template's body after the reply headers
		int body = 4 + reply[3];
		assertEquals(0x01, reply[body]);
		assertEquals(0x04, reply[body + 1]);
	}

	@Test
	public void alarmPageListsTheActiveAlarms() throws Exception {
		String page = text(exchange(9200, get("snmp?ups=" + alarmIndex)));
		assertTrue(page, page.contains("WAP-A"));
		assertTrue(page, page.contains("On battery"));
		assertFalse(page, page.contains("No alarm active"));
	}

	@Test
	public void postedFormGivesTheAlarmPage() throws Exception {
		String form = "ups=" + alarmIndex;
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] { 0x01, 0x60, 4, 1, 's', 'n', 'm', 'p', (byte) 0x92 }, 0, 9); // TID, Post, URI, content type
		pdu.write(form.getBytes(), 0, form.length());
		String page = text(exchange(9200, pdu.toByteArray()));
		assertTrue(page, page.contains("WAP-A"));
		assertTrue(page, page.contains("On battery"));
	}

	@Test
	public void unknownPageGivesTheErrorPage() throws Exception {
		byte[] reply = exchange(9200, get("nothing.wmlc"));
		assertEquals(0x44, reply[2]);
		assertTrue(text(reply).contains("Page not found"));
	}

	@Test
	public void fileOfTheWebRootIsServedWithItsContentType() throws Exception {
		byte[] reply = exchange(9200, get("error60.wmlc"));
		assertEquals(0x04, reply[1]);
		assertEquals(0x20, reply[2]);
		assertEquals((byte) 0x94, reply[4]);
		byte[] file = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("wap/compilati/error60.wmlc"));
		assertEquals(Arrays.toString(file), Arrays.toString(Arrays.copyOfRange(reply, 5, reply.length)));
	}

	@Test
	public void connectThenGetThroughWtp() throws Exception {
		// Connect: version 1.0, no capabilities, no headers
		byte[] reply = exchange(9201, invoke(0x0101, (byte) 0x01, (byte) 0x10, (byte) 0x00, (byte) 0x00));
		assertEquals(0x16, reply[0]);
		assertEquals((byte) 0x81, reply[1]);
		assertEquals(0x01, reply[2]);
		assertEquals(0x02, reply[3]);
		send(9201, new byte[] { 0x18, 0x01, 0x01 });
		Thread.sleep(200);

		reply = exchange(9201, invoke(0x0102, wspGet("/")));
		assertEquals(0x16, reply[0]);
		assertEquals(0x04, reply[3]);
		assertEquals(0x20, reply[4]);
		assertTrue(text(reply).contains("UPS in alarm:"));
		// not acknowledged: the Result comes again, marked as a retransmission
		byte[] again = receive();
		assertEquals(0x17, again[0]);
		assertEquals(reply.length, again.length);
		send(9201, new byte[] { 0x18, 0x01, 0x02 });
	}

	@Test
	public void idleSessionIsDroppedByTheJanitor() throws Exception {
		exchange(9201, invoke(0x0201, (byte) 0x01, (byte) 0x10, (byte) 0x00, (byte) 0x00));
		send(9201, new byte[] { 0x18, 0x02, 0x01 });
		int timeout = WapServer.sessionTimeout;
		WapServer.sessionTimeout = 0;
		Thread.sleep(600);
		WapServer.sessionTimeout = timeout;
		send(9201, invoke(0x0202, wspGet("/")));
		try {
			receive();
			assertTrue("answered without a session", false);
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void janitorOutlivesASessionEndedUnderIt() throws Exception {
		final InetAddress ended = InetAddress.getByName("127.0.0.2");
		InetAddress idle = InetAddress.getByName("127.0.0.3");
		Hashtable<InetAddress, Session> sessions = new Hashtable<InetAddress, Session>() {
			// each sweep first reads the key of a session that a request has just ended
			public synchronized Enumeration<InetAddress> keys() {
				Vector<InetAddress> keys = new Vector<InetAddress>(keySet());
				keys.add(0, ended);
				return keys.elements();
			}
		};
		sessions.put(idle, new Session());
		SessionManager manager = new SessionManager(null, false);
		Field field = SessionManager.class.getDeclaredField("sessions");
		field.setAccessible(true);
		field.set(manager, sessions);
		for (int i = 0; i < 30 && sessions.containsKey(idle); i++)
			Thread.sleep(100);
		assertFalse(sessions.containsKey(idle));
	}

	/** A handler that answers with a WML text page, which the server sends compiled. */
	@Test
	public void wmlTextPageIsSentCompiled() throws Exception {
		Field instances = WapServer.class.getDeclaredField("instances");
		instances.setAccessible(true);
		((WapServer[]) instances.get(null))[0].addHandler("text", new ExchangeHandler() {
			public void handleExchange(WspRequest request, WspResponse response) {
				byte[] wml = "<wml><card><p>UPS</p></card></wml>".getBytes(StandardCharsets.ISO_8859_1);
				System.arraycopy(wml, 0, response.data, response.position, wml.length);
				response.position += wml.length;
				response.setContentType((byte) 0x88); // text/vnd.wap.wml
			}
		});
		byte[] reply = exchange(9200, get("text"));
		assertEquals(0x20, reply[2]);
		assertEquals((byte) 0x94, reply[4]);
		assertEquals(Arrays.toString(new byte[] { 0x01, 0x04, 0x6a, 0x00, 0x7F, 0x67, 0x60, 0x03, 'U', 'P', 'S', 0x00, 0x01, 0x01, 0x01 }),
				Arrays.toString(Arrays.copyOfRange(reply, 5, reply.length)));
	}

	/** WML text compiled as RequestHandler has it done for a text page; the WBXML after its prolog. */
	private static String compile(String wml) throws Exception {
		WspResponse response = new WspResponse(new WspRequest(null, (byte) 0));
		response.writeHeaders((byte) 0x20);
		int body = response.position;
		byte[] text = wml.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(text, 0, response.data, body, text.length);
		response.position += text.length;
		new WmlParser(response).parse();
		return text(Arrays.copyOfRange(response.data, body + 4, response.position));
	}

	@Test
	public void wmlLinkKeepsItsTargetAndTitle() throws Exception {
		assertEquals("\u0060\u00DC\u004A\u0003snmp\000\u0036\u0003UPS\0\u0001\u0003UPS\0\u0001\u0001",
				compile("<p><a href=\"snmp\" title=\"UPS\">UPS</a></p>"));
	}

	@Test
	public void wmlVariablesInParenthesesAreNamed() throws Exception {
		// in an inline string: end, EXT_I_1 (unesc) or EXT_I_2 (noesc) with the name, then a new inline string
		assertEquals("\u0060\u0003\0\u0041ups\0\u0003 \0\u0042ups\0\u0003\0\u0001",
				compile("<p>$(ups:unesc) $(ups)</p>"));
	}

	@Test(timeout = 5000)
	public void wmlEndingInsideACommentOrReferenceIsParsed() throws Exception {
		assertEquals("\u0060\u0003ac\0\u0001", compile("<p>a<!-- b --->c</p>"));
		compile("<p>a<!-- b");
		compile("<p>a&#65");
		compile("<p>a&amp");
	}

	@Test
	public void wmlUnknownEntityIsKeptAsWritten() throws Exception {
		assertEquals("\u0060\u0003&copy; UPS\0\u0001", compile("<p>&copy; UPS</p>"));
	}

	@Test
	public void wmlLongAttributeFitsItsTag() throws Exception {
		char[] title = new char[300];
		Arrays.fill(title, 'U');
		String page = compile("<card title=\"" + new String(title) + "\"></card>");
		assertEquals("\u00A7\u0036\u0003" + new String(title) + "\0\u0001", page);
	}
}
