package snmp;

import static org.junit.Assert.assertEquals;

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
			public void handleMessage(Message2 message2, SnmpTarget target) {
				seen.add(message2.pdu.getVarBinds()[0].oid.getOid() + " " + target.community);
			}
			public void handleSender(Message2 message2, InetAddress address) {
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
		for (int i = 0; i < 100 && seen.size() < 2; i++) {
			Thread.sleep(50);
		}
		session.shutdown();
		assertEquals("1.3.6.1.2.1.33.1.1.5.0 public", seen.get(0));
		assertEquals("1.3.6.1.2.1.33.1.8.2.0 private", seen.get(1));
		assertEquals("20", agent.get("1.3.6.1.2.1.33.1.8.2.0"));
	}
}
