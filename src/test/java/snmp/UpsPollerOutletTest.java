package snmp;

import static org.junit.Assert.assertEquals;

import app.pdu.IrmsToolsFrame;
import app.settings.DeviceNode;

import org.junit.Test;

/**
 * The outlet commands of the poller against the UPS agent stand-in.
 */
public class UpsPollerOutletTest {

    @Test(timeout = 30000)
    public void outletCommandTakesAnEqualHostString() throws Exception {
        UpsAgent agent = new UpsAgent();
        UpsPoller poller = new UpsPoller((IrmsToolsFrame) null);
        try {
            DeviceNode node = new DeviceNode("IRMS", "127.0.0.1", agent.port, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", 11);
            poller.queuePoll(node.treeListener, true);
            // Waits until the queued poll has made a device current before the outlet command is
            // sent.
            while (poller.current == null) {
                Thread.sleep(20);
            }
            // the host as typed elsewhere: equal, not the same String
            poller.turnOnOutlet(new String("127.0.0.1"), 4, null);
            // Outlet 4 is the last arc of the OID that the command is expected to write.
            assertEquals("1", agent.get("1.3.6.1.4.1.5491.5.1.2.6.3.4"));
        } finally {
            poller.stop();
            agent.stop();
        }
    }
}
