/*
 * Starts the web server once for the class, with a running UpsAgent and the shared tree, then
 * sends plain HTTP/1.0 GET requests over sockets and compares the replies with files in html/.
 * start serves an enabled admin and a disabled guest, adds a Room folder holding a type 10 and a
 * type 11 node addressed at the agent, and writes a free port into jupsmon.ini before starting the
 * server. It then waits for HttpServer.port to take that port. Login state lives in the server
 * between requests, so tests that need it log in or fail a login first. stop writes jupsmon.ini
 * back, removes the folder, and stops serving and the agent.
 */
package app.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Date;

import javax.swing.tree.DefaultTreeModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Venus.UPSnmp;
import app.config.IniFile;
import app.settings.DeviceNode;
import app.settings.SwingSupport;
import app.settings.UpsManagerFrame;
import app.ui.UserAccount;
import snmp.UpsAgent;

/**
 * The web server as UPSnmp.main starts it with [Network] WEB=1, on a free port, in front of the
 * main window's tree with a UPS polled from the agent stand-in.
 */
public class WebServerTest {

	private static UpsAgent agent;
	private static byte[] ini;
	/**
	 * Static so stop can remove the folder that start added.
	 */
	private static DeviceNode folder, ups, irms;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		agent = new UpsAgent();
		// what main does once the licence check has passed
		UserAccount disabled = new UserAccount("guest", "guest", true);
		// A disabled account with a matching password, which login must still refuse.
		disabled.enabled = false;
		UPSnmp rmi = SwingSupport.serve(new UserAccount("admin", "secret", true), disabled);
		UPSnmp.mainFrame.setListener(UPSnmp.loginUsers.get(0));
		DefaultTreeModel model = UpsManagerFrame.getTreeModel();
		folder = new DeviceNode("Room", "dummy", 0, 0, null, null, 0, 0, 0, 0, 0, 0, "", "", 0);
		ups = new DeviceNode("WEB-UPS", "127.0.0.1", agent.port, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", 10);
		irms = new DeviceNode("WEB-IRMS", "127.0.0.1", agent.port, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", 11);
		folder.add(ups);
		folder.add(irms);
		((DeviceNode) model.getRoot()).add(folder);
		// reload tells the model's listeners about the new folder.
		model.reload();

		// the web server reads its port from jupsmon.ini
		ini = Files.readAllBytes(new File("jupsmon.ini").toPath());
		// Port 0 makes the system pick a free port. The socket is closed again so the web server
		// can bind that port.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		IniFile settings = new IniFile("jupsmon.ini");
		settings.setValue("Network", "WEBPort", port);
		settings.save("jupsmon.ini", "test");
		new WebServer(rmi).listen();
		// Polls up to 50 times at 100 ms, about 5 s, for the server to report the port, then
		// allows 300 ms more.
		for (int i = 0; i < 50 && HttpServer.port != port; i++)
			Thread.sleep(100);
		Thread.sleep(300);
	}

	@AfterClass
	public static void stop() throws Exception {
		Files.write(new File("jupsmon.ini").toPath(), ini);
		folder.removeFromParent();
		UpsManagerFrame.getTreeModel().reload();
		SwingSupport.stopServing();
		agent.stop();
	}

	/** The page at path, after the status line that every reply starts with. */
	static String get(String path) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(10000);
		// With HTTP/1.0 and no keep-alive the reply ends when the server closes, so reading to end
		// of stream gets the whole page.
		socket.getOutputStream().write(("GET /" + path + " HTTP/1.0\r\n\r\n").getBytes());
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			page.write(buf, 0, n);
		socket.close();
		// ISO-8859-1 maps each byte to one char, so lengths match the byte counts. The expected
		// header is exactly the status line and a blank line, 8+1+3+1+2+2+2 = 19 chars, which
		// substring drops. Refusals and missing pages also arrive under this 200 line.
		String reply = page.toString("ISO-8859-1");
		assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n\r\n"));
		return reply.substring(19);
	}

	static String file(String name) throws Exception {
		// Read with the same charset as get, so pages compare char for char.
		return new String(Files.readAllBytes(new File("html/" + name).toPath()), "ISO-8859-1");
	}

	@Test
	public void loginChecksTheUserList() throws Exception {
		assertEquals(file("login.htm"), get("login?user=admin&pass=secret"));
		// A wrong password and the disabled guest both get index.htm; only admin with secret gets
		// login.htm.
		assertEquals(file("index.htm"), get("login?user=admin&pass=wrong"));
		assertEquals(file("index.htm"), get("login?user=guest&pass=guest"));
	}

	/** Refreshing a device is for a client whose login succeeded; a failed login takes it back. */
	@Test
	public void refreshNeedsALogin() throws Exception {
		// Failing a login first clears any login left by another test.
		assertEquals(file("index.htm"), get("login?user=admin&pass=wrong"));
		assertEquals(file("403.htm"), get("Network:Room/WEB-UPS?op=forceRefresh"));
		assertEquals(file("403.htm"), get("Network:Room/WEB-UPS?op=requestRefresh"));
		assertEquals(file("login.htm"), get("login?user=admin&pass=secret"));
		assertEquals(file("requestSubmitted.htm"), get("Network:Room/WEB-UPS?op=forceRefresh"));
		// A failed login withdraws the earlier one, so refresh is refused again.
		assertEquals(file("index.htm"), get("login?user=admin&pass=wrong"));
		assertEquals(file("403.htm"), get("Network:Room/WEB-UPS?op=forceRefresh"));
	}

	@Test
	public void treeScriptListsTheDevices() throws Exception {
		String script = get("tree_nodes.js");
		assertTrue(script, script.startsWith("var TREE_NODES = ["));
		assertTrue(script, script.contains("['Room',null,null,['WEB-UPS','http://"));
		assertTrue(script, script.contains("/Network:Room/WEB-UPS?op=view','display'],"));
	}

	@Test
	public void devicePageShowsThePolledValues() throws Exception {
		// Before any poll the view is monitor.htm unchanged. After the login and refresh request,
		// the loop waits up to 10 s for the phases, output voltage and bypass frequency readings.
		assertEquals(file("monitor.htm"), get("Network:Room/WEB-UPS?op=view"));
		assertEquals(file("login.htm"), get("login?user=admin&pass=secret"));
		assertEquals(file("requestSubmitted.htm"), get("Network:Room/WEB-UPS?op=requestRefresh"));
		for (int i = 0; i < 100 && (ups.phases == 0 || ups.outputVoltageL1 == 0 || ups.bypassFrequency == 0); i++)
			Thread.sleep(100);
		assertEquals(4, ups.phases);

		// three-phase input and output: the template's size, with the readings in its slots
		String page = get("Network:Room/WEB-UPS?op=view");
		// The exact length of the template with its slots filled, as the comment above describes.
		assertEquals(15863, page.length());
		assertTrue(page, page.contains("<td>Stand-in UPS Co</td>"));
		assertTrue(page, page.contains("<td>SIM-3000       </td>"));
		assertTrue(page, page.contains("Input L1</td><td align=\"right\">230 V</td>"));
		assertTrue(page, page.contains("Load L3</td><td align=\"right\"> 35 %</td>"));
		assertTrue(page, page.contains("right\"> 54.5 V</td>"));
		assertTrue(page, page.contains("<td>50.0 Hz</td>"));
		assertTrue(page, page.contains("  45 min</td>"));
		assertTrue(page, page.contains("/Network:Room/WEB-UPS?op=viewStatus\";"));

		String status = get("Network:Room/WEB-UPS?op=viewStatus");
		// Same length as renderStatus gives for a node in serverWithoutSettingsStillRenders.
		assertEquals(12841, status.length());
		assertTrue(status, status.contains("<td>UPS-1 "));
		assertTrue(status, status.contains("<td>Server rack "));
	}

	@Test
	public void logPageGivesTheEventLog() throws Exception {
		File log = new File("event.log");
		// An existing event.log is kept and written back; if none existed, the test's file is
		// deleted.
		byte[] saved = log.exists() ? Files.readAllBytes(log.toPath()) : null;
		try {
			Files.write(log.toPath(), "+\tHigh\tnow\tWEB-UPS\ton battery\n".getBytes());
			assertEquals("+\tHigh\tnow\tWEB-UPS\ton battery\n", get("Network:Room/WEB-UPS?op=viewLog"));
		} finally {
			if (saved != null)
				Files.write(log.toPath(), saved);
			else
				log.delete();
		}
	}

	/** A server made while its settings cannot be read still builds pages and decodes requests. */
	@Test
	public void serverWithoutSettingsStillRenders() throws Exception {
		File ini = new File("jupsmon.ini"), away = new File("jupsmon.ini.away");
		WebServer server;
		// The ini is renamed so the constructor cannot read it. It is renamed back in finally
		// before any assert, so the other tests still find it.
		assertTrue(ini.renameTo(away));
		try {
			server = new WebServer(null);
		} finally {
			assertTrue(away.renameTo(ini));
		}
		DeviceNode node = new DeviceNode("NO-INI", "127.0.0.1", agent.port, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", 10);
		// Chained assignment sets all five text fields to "1.0".
		node.manufacturer = node.model = node.description = node.upsName = node.attachedDevices = "1.0";
		node.lastUpdate = new Date();
		assertEquals(12841, server.renderStatus(node).length);
		// The charset the server ends up with must still be one URLDecoder accepts.
		assertEquals("a b", URLDecoder.decode("a%20b", server.charset));
	}

	/** A page file of another size than the one shipped is read whole, and the pages after it too. */
	@Test
	public void pagesAreReadAtTheirOwnSize() throws Exception {
		File page = new File("html/MainPageMM.htm");
		byte[] shipped = Files.readAllBytes(page.toPath());
		String edited = file("MainPageMM.htm") + "<!-- edited -->\n";
		try {
			Files.write(page.toPath(), edited.getBytes("ISO-8859-1"));
			// the pages are read when the class is loaded: load it once more
			URL classes = WebServer.class.getProtectionDomain().getCodeSource().getLocation();
			// A loader with a null parent loads WebServer again from its own location, so the
			// static initialiser reads the edited file.
			Class<?> loaded = Class.forName("app.status.WebServer", true, new URLClassLoader(new URL[] { classes }, null));
			assertEquals(edited, new String((byte[]) loaded.getField("mainPageMM").get(null), "ISO-8859-1"));
			// The page after the edited one must still match its own file whole.
			assertEquals(file("NominalData.htm"), new String((byte[]) loaded.getField("nominalData").get(null), "ISO-8859-1"));
		} finally {
			Files.write(page.toPath(), shipped);
		}
	}

	@Test
	public void otherPathsAreRefusedOrNotFound() throws Exception {
		// The type 11 node's view is refused; an unknown node or file is not found; a path with ..
		// is refused; the empty path gives index.htm.
		assertEquals(file("403.htm"), get("Network:Room/WEB-IRMS?op=view"));
		assertEquals(file("404.htm"), get("Network:Room/NO-UPS?op=view"));
		assertEquals(file("404.htm"), get("nofile.htm"));
		assertEquals(file("403.htm"), get("../jupsmon.ini"));
		assertEquals(file("index.htm"), get(""));
	}
}
