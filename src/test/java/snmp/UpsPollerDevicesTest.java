/*
 * Runs the manager window's poller with several devices, each served by its own UpsAgent on a
 * separate loopback address, and selects them in turn through UPSnmp.setValue. Setup shortens the
 * frame delay and turns polling off before startAsManager, then inserts two nodes whose agents
 * report different identities, so a panel shows which device it belongs to. The first test checks
 * that an alarm walk of an unselected device leaves the selected device's alarm tab alone. The
 * second checks that a selection made during a walk stuck on a silent device is still served. The
 * third checks that an agent that goes away is reported and is polled again once back.
 */
package snmp;

import static app.settings.SwingSupport.messages;
import static app.settings.SwingSupport.startAsManager;
import static app.settings.SwingSupport.stopAsManager;
import static app.settings.SwingSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Container;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Venus.UPSnmp;
import app.settings.DeviceNode;
import app.settings.UpsManagerFrame;
import app.ui.AlarmConfig;

/**
 * The poller with several devices on agent stand-ins at their own loopback addresses, behind the
 * licence check as in UpsPollerTest: each device selected in turn, as the tree, table or map do.
 */
public class UpsPollerDevicesTest {

	private static final String UPS = "1.3.6.1.2.1.33.1.";

	private static UpsAgent agentA;
	private static UpsAgent agentB;
	private static UpsManagerFrame frame;
	private static DeviceNode nodeA;
	private static DeviceNode nodeB;
	private static int oldDelay;

	@BeforeClass
	public static void startManager() throws Exception {
		agentA = new UpsAgent();
		agentB = new UpsAgent("127.0.0.2");
		// A distinct identity for B lets select tell B's panel from A's.
		agentB.set(UPS + "1.5.0", "UPS-B");
		frame = UPSnmp.mainFrame;
		// Saved so teardown can restore it. The delay is changed before startAsManager because the
		// poller reads it only when it is created.
		oldDelay = frame.delay;
		frame.delay = 1;
		frame.polling = false;
		startAsManager();
		nodeA = device("UPS A", "127.0.0.1", agentA.port);
		nodeB = device("UPS B", "127.0.0.2", agentB.port);
	}

	@AfterClass
	public static void stopManager() throws Exception {
		try {
			stopAsManager();
			frame.delay = oldDelay;
			frame.deleteNode(nodeA);
			frame.deleteNode(nodeB);
		} finally {
			agentA.stop();
			agentB.stop();
		}
	}

	private static DeviceNode device(String name, String host, int port) {
		DeviceNode node = new DeviceNode(name, host, port, 0, null, name, 0, 0, 0, 0, 0, 0, "public", "private", 10);
		frame.insertNode(node);
		return node;
	}

	/** Selects the node and waits until its walk has ended and its identity shows. */
	private static void select(final DeviceNode node, final String identity) throws Exception {
		// The wait needs three things at once: the manager's active device is this node's
		// listener, the node is flagged, and tab 3 shows the identity.
		UPSnmp.setValue(node, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UPSnmp.mainManager.getActiveDevice() == node.treeListener && node.flagged
						&& UpsPollerTest.texts((Container) UpsPollerTest.tabs(frame).getComponentAt(3)).contains(identity);
			}
		}, 20000);
	}

	@Test
	public void alarmWalkOfAnotherDeviceLeavesSelectedPanels() throws Exception {
		// B is selected first, so A's walk below runs for a device that is not on screen.
		select(nodeB, "UPS-B");
		agentA.set(UPS + "6.1.0", "1");
		agentA.set(UPS + "6.2.1.2.1", "1.3.6.1.2.1.33.1.6.3.3");
		try {
			UPSnmp.pollNode(nodeA);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return nodeA.alarms[3] && nodeA.status > 1;
				}
			}, 20000);
			// Tab 6 shows the alarms of B, the selected device, so A's alarm in slot 3 must not
			// flash there.
			assertFalse(UpsPollerTest.flashing(UpsPollerTest.tabs(frame).getComponentAt(6), 3));
		} finally {
			agentA.set(UPS + "6.1.0", "0");
			agentA.set(UPS + "6.2.1.2.1", "0.0.0.0.0.0.0.0.0.0.0");
		}
	}

	@Test
	public void walkAskedDuringAnotherWalkIsServed() throws Exception {
		final DeviceNode silent = device("silent", "127.0.0.4", UpsAgent.freePort());
		try {
			UPSnmp.setValue(silent, false);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Only once the poller is busy with the silent device is B selected, so B's
					// walk is requested during the other walk.
					return UPSnmp.mainManager.current == silent.treeListener && silent.treeListener.readOnly;
				}
			}, 20000);
			select(nodeB, "UPS-B");
		} finally {
			frame.deleteNode(silent);
		}
	}

	/** What the tree popup's poll items queue, while the polled device's agent is away, then back. */
	@Test
	public void agentAwayIsCommLostAndPolledAgainWhenBack() throws Exception {
		UpsAgent agentC = new UpsAgent("127.0.0.3");
		agentC.set(UPS + "1.5.0", "UPS-C");
		final DeviceNode nodeC = device("UPS C", "127.0.0.3", agentC.port);
		try {
			select(nodeC, "UPS-C");
			// Stops only the agent process; its values file stays, so answer(true) later restarts
			// it on the same port with the same values.
			agentC.answer(false);
			UPSnmp.mainManager.queuePoll(nodeC.treeListener, true);
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return nodeC.active && messages().contains("UPS C " + AlarmConfig.eventNames[26]);
				}
			}, 20000);
			assertEquals(9, nodeC.status);
			// Changed while the agent is down, so seeing 66 % proves a poll after the agent's
			// return rather than an earlier reading.
			agentC.set(UPS + "4.4.1.5.1", "66");
			agentC.answer(true);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return UpsPollerTest.texts((Container) UpsPollerTest.tabs(frame).getComponentAt(4)).contains("66 %");
				}
			}, 10000);
		} finally {
			agentC.stop();
			frame.deleteNode(nodeC);
		}
	}
}
