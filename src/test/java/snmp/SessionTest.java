/*
 * Sends requests through a Session and checks what reaches its PduHandler. The first test runs
 * against the agent that UpsAgent starts on loopback; the second runs against a UDP responder
 * inside the test that turns every request into an error reply. In the first, a GET and then a SET
 * go through one session, and each answer's target must carry the community of its own request. In
 * the second, handleError must fire for the GET and setValues must throw SnmpErrorException. One
 * UpsPoller, made and set polling once for the class, is handed to each Session.
 */
package snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.pdu.IrmsToolsFrame;

/**
 * The session against the UPS agent stand-in: each answer reaches the handlers with the community
 * its request was sent with.
 */
public class SessionTest {

	private static UpsAgent agent;
	private static UpsPoller poller;

	@BeforeClass
	public static void startAgent() throws Exception {
		agent = new UpsAgent();
		// The cast picks the IrmsToolsFrame constructor for the null frame.
		poller = new UpsPoller((IrmsToolsFrame) null);
		poller.setPolling(true, 1);
	}

	@AfterClass
	public static void stopAgent() throws Exception {
		poller.stop();
		agent.stop();
	}

	@Test
	public void getAnsweredAfterSetKeepsReadCommunity() throws Exception {
		Session session = new Session(new SnmpTarget(InetAddress.getByName("127.0.0.1"), agent.port), poller);
		final Vector<String> seen = new Vector<String>();
		session.listeners.addElement(new PduHandler() {
			public void handleMessage(Message message, SnmpTarget target) {
				seen.add(message.pdu.getVarBinds()[0].oid.getOid() + " " + target.community);
			}
			public void handleTimeout(Message message, InetAddress address) {
			}
			public void handleError(int i, int i2, InetAddress address) {
			}
			public void close() {
			}
		});
		Vector<Object> get = new Vector<Object>();
		get.addElement(new ObjectId("1.3.6.1.2.1.33.1.1.5.0"));
		session.sendGetRequest(get);
		Vector<Object> set = new Vector<Object>();
		set.addElement(new VarBind(new Asn1Value(new ObjectId("1.3.6.1.2.1.33.1.8.2.0")), new Asn1Value(20L)));
		session.sendSetRequest(set, null);
		// Waits at most 100 × 50 ms, five seconds in all, and leaves early once both replies are
		// in; with fewer than two, seen.get(1) below throws.
		for (int i = 0; i < 100 && seen.size() < 2; i++) {
			Thread.sleep(50);
		}
		session.shutdown();
		// Relies on the GET being answered before the SET.
		assertEquals("1.3.6.1.2.1.33.1.1.5.0 public", seen.get(0));
		assertEquals("1.3.6.1.2.1.33.1.8.2.0 private", seen.get(1));
		// Reads the agent's values file, so this proves the SET was applied and not only answered.
		assertEquals("20", agent.get("1.3.6.1.2.1.33.1.8.2.0"));
	}

	/** An agent whose replies outgrow its message size: it answers tooBig, index 0, as snmpd does. */
	@Test
	public void tooBigWithIndexZeroIsAnError() throws Exception {
		final DatagramSocket agent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		new Thread(new Runnable() {
			public void run() {
				try {
					byte[] buf = new byte[65536];
					while (true) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						agent.receive(p);
						// buf is reused for every packet, so only the received length is decoded.
						Asn1Value m = Asn1Value.decode(new ByteArrayInputStream(buf, 0, p.getLength()));
						Asn1Value pdu = m.getVector().elementAt(2);
						// Retagged with the response tag that appears in CodecTest's response
						// encoding.
						pdu.tag = 0xa2;
						// Element 2 of the message is the PDU. Its second element, the error
						// status, becomes 1 while the error index stays as sent, which handleError
						// reports as "error 1 0".
						pdu.getVector().setElementAt(new Asn1Value(1L), 1);
						byte[] reply = m.toBytes();
						agent.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
					}
				} catch (Exception e) {
				}
			}
		}).start();
		Session session = new Session(new SnmpTarget(InetAddress.getByName("127.0.0.1"), agent.getLocalPort()), poller);
		final Vector<String> seen = new Vector<String>();
		session.listeners.addElement(new PduHandler() {
			public void handleMessage(Message message, SnmpTarget target) {
				seen.add("message");
			}
			public void handleTimeout(Message message, InetAddress address) {
			}
			public void handleError(int i, int i2, InetAddress address) {
				seen.add("error " + i + " " + i2);
			}
			public void close() {
			}
		});
		try {
			Vector<Object> get = new Vector<Object>();
			get.addElement(new ObjectId("1.3.6.1.2.1.33.1.1.5.0"));
			session.sendGetRequest(get);
			for (int i = 0; i < 100 && seen.isEmpty(); i++) {
				Thread.sleep(50);
			}
			// Exactly one callback, the error; handleMessage must not fire for this reply.
			assertEquals("[error 1 0]", seen.toString());
			Vector<Object> set = new Vector<Object>();
			set.addElement(new VarBind(new Asn1Value(new ObjectId("1.3.6.1.2.1.33.1.8.2.0")), new Asn1Value(20L)));
			try {
				// setValues must turn the same kind of reply into an exception carrying error
				// status 1.
				session.setValues(set, null);
				fail("tooBig taken as success");
			} catch (SnmpErrorException e) {
				assertEquals(1, e.errorStatus);
			}
		} finally {
			session.shutdown();
			agent.close();
		}
	}
}
