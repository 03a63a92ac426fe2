package snmp;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test support: the UPS agent stand-in of stubs/ups-agent (snmpd with pass.py) on a free loopback
 * port, serving a copy of values.txt that the test reads and edits.
 */
public final class UpsAgent {

	public final int port;
	public final File values;
	private final File script;
	private final String address;

	public UpsAgent() throws Exception {
		this("127.0.0.1");
	}

	/** An agent on the given loopback address. */
	public UpsAgent(String address) throws Exception {
		this.address = address;
		File stubs = new File(System.getProperty("basedir", "../.."), "stubs/ups-agent");
		script = new File(stubs, "ups-agent.sh");
		// The agent serves a temporary copy, so edits through set never reach stubs/ups-agent.
		// REPLACE_EXISTING is needed because createTempFile has already made the file.
		values = File.createTempFile("ups-values", ".txt");
		Files.copy(new File(stubs, "values.txt").toPath(), values.toPath(), StandardCopyOption.REPLACE_EXISTING);
		port = freePort();
		answer(true);
	}

	public void stop() throws Exception {
		answer(false);
		values.delete();
	}

	/** Starts (true) or stops (false) the agent on its address and port, keeping its values. */
	public void answer(boolean on) throws Exception {
		// Stopping names only the port and keeps the values file, so a later start serves the
		// values as they were edited meanwhile.
		if (on)
			run(script.getPath(), "start", String.valueOf(port), values.getPath(), address);
		else
			run(script.getPath(), "stop", String.valueOf(port));
	}

	/** The value served for the OID (the text after its type). */
	public String get(String oid) throws Exception {
		for (String line : Files.readAllLines(values.toPath())) {
			// Limit 3 keeps a value with spaces whole. An OID with no value gives "", and an
			// absent OID gives null.
			String[] parts = line.split(" ", 3);
			if (parts[0].equals(oid)) {
				return parts.length > 2 ? parts[2] : "";
			}
		}
		return null;
	}

	/** Serves a new value (same type) for the OID. */
	public void set(String oid, String value) throws Exception {
		List<String> lines = new ArrayList<String>(Files.readAllLines(values.toPath()));
		for (int i = 0; i < lines.size(); i++) {
			String[] parts = lines.get(i).split(" ", 3);
			if (parts[0].equals(oid)) {
				// Every line with the OID is rewritten with its type kept. An absent OID adds no
				// line.
				lines.set(i, parts[0] + " " + parts[1] + " " + value);
			}
		}
		Files.write(values.toPath(), lines);
	}

	/** Sends a v1 trap with snmptrap to 127.0.0.1:trapPort. */
	public static void trap(int trapPort, String enterprise, int specific, String... varbinds) throws Exception {
		// Generic trap 6 (enterprise specific) is sent with the given specific code and uptime
		// 100.
		List<String> cmd = new ArrayList<String>(Arrays.asList("snmptrap", "-v1", "-c", "public",
				"127.0.0.1:" + trapPort, enterprise, "127.0.0.1", "6", String.valueOf(specific), "100"));
		cmd.addAll(Arrays.asList(varbinds));
		run(cmd.toArray(new String[0]));
	}

	public static int freePort() throws Exception {
		// The system picks an unused UDP port on loopback, and the socket is closed so the agent
		// can take it.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	private static void run(String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO();
		pb.environment().put("MIBS", "");
		int rc = pb.start().waitFor();
		if (rc != 0) {
			throw new IllegalStateException(Arrays.toString(cmd) + " exited with " + rc);
		}
	}
}
