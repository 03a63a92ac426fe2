/*
 * Runs the whole manager against one agent started by UpsAgent. Setup saves and shortens the frame
 * delay, turns polling off and starts as manager, which yields the trap port. It then inserts and
 * selects a node and waits until its first walk flags it. Tests change values in the agent's file
 * and wait for them on the main window's tabs, and they read private panel fields by reflection.
 * Traps go to the trap port through snmptrap, and SETs are read back from the agent's file. Each
 * alarm test restores its OIDs in a finally block, so later tests start with no alarm.
 */
package snmp;

import static app.settings.SwingSupport.button;
import static app.settings.SwingSupport.field;
import static app.settings.SwingSupport.find;
import static app.settings.SwingSupport.messages;
import static app.settings.SwingSupport.startAsManager;
import static app.settings.SwingSupport.stopAsManager;
import static app.settings.SwingSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Venus.UPSnmp;
import app.settings.ConnectionSettingsFrame;
import app.settings.DeviceNode;
import app.settings.UpsManagerFrame;

/**
 * The poller, traps and SETs against the UPS agent stand-in, behind the licence check: the main
 * window is built as UPSnmp's static initialiser does, then what main does after the login.
 */
public class UpsPollerTest {

	private static final String UPS = "1.3.6.1.2.1.33.1.";

	private static UpsAgent agent;
	private static UpsManagerFrame frame;
	private static DeviceNode node;
	private static int trapPort;
	private static int oldDelay;

	@BeforeClass
	public static void startManager() throws Exception {
		agent = new UpsAgent();
		frame = UPSnmp.mainFrame;
		// the poller takes the delay when it is made
		oldDelay = frame.delay;
		frame.delay = 1;
		frame.polling = false;
		// startAsManager returns the trap port; every trap test sends to it.
		trapPort = startAsManager();
		node = new DeviceNode("UPS stand-in", "127.0.0.1", agent.port, 0, null, "UPS stand-in", 0, 0, 0, 0, 0, 0,
				"public", "private", 10);
		frame.insertNode(node);
		UPSnmp.setValue(node, false);
		// Up to 30 seconds for the first walk; every test assumes it has finished.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return node.flagged;
			}
		}, 30000);
	}

	@AfterClass
	public static void stopManager() throws Exception {
		try {
			stopAsManager();
			frame.delay = oldDelay;
			frame.deleteNode(node);
		} finally {
			agent.stop();
		}
	}

	@Test
	public void walkAndPeriodicPollFillPanels() throws Exception {
		JTabbedPane tabs = tabs(frame);
		// Nine tabs; the tests reach tabs 3 to 6 only by index, so their order matters.
		assertEquals(9, tabs.getTabCount());
		assertTrue(texts((Container) tabs.getComponentAt(3)).containsAll(
				java.util.Arrays.asList("Stand-in UPS Co", "SIM-3000", "UPS-1", "Server rack")));
		assertTrue(texts((Container) tabs.getComponentAt(4)).containsAll(
				java.util.Arrays.asList("230 V", "35 %", "54.5 V", "50.0 Hz")));
		assertTrue(texts((Container) tabs.getComponentAt(5)).contains("Output power (VA) 3000"));
		assertEquals("Voltage 230 V", field(tabs.getComponentAt(5), "inputValue"));

		// The test changes only the agent's file, so the value showing within ten seconds proves
		// the periodic poll picked it up.
		agent.set(UPS + "4.4.1.5.1", "77");
		showsWithin(tabs.getComponentAt(4), "77 %", 10000);
		// Items in this series show that polling also feeds the node's data series.
		assertTrue(node.series13.getItemCount() > 0);
	}

	@Test
	public void freezeAndResumePolling() throws Exception {
		Component status = tabs(frame).getComponentAt(4);
		frame.togglePolling();
		// The first sleep lets a poll already under way finish before the value changes. The
		// second leaves time in which a running poller would have shown 55 %.
		Thread.sleep(1500);
		agent.set(UPS + "4.4.1.5.1", "55");
		Thread.sleep(2500);
		assertFalse(texts((Container) status).contains("55 %"));
		frame.togglePolling();
		showsWithin(status, "55 %", 5000);
	}

	@Test
	public void alarmPollRaisesAlarmOfTenthRow() throws Exception {
		agent.set(UPS + "6.1.0", "1");
		// Row 10 makes the row index two digits long; its alarm is expected in slot 8, and that
		// slot must be off before the poll.
		agent.set(UPS + "6.2.1.2.10", "1.3.6.1.2.1.33.1.6.3.8");
		final Component alarms = tabs(frame).getComponentAt(6);
		assertFalse(flashing(alarms, 8));
		try {
			// what setValueChecked queues past its licence check, for the auto-walk and the popup
			UPSnmp.mainManager.queuePoll(node.treeListener, true);
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return flashing(alarms, 8);
				}
			}, 20000);
			assertTrue(node.alarms[8]);
			assertTrue(messages().contains("UPS stand-in " + app.ui.AlarmConfig.eventNames[7]));
		} finally {
			agent.set(UPS + "6.1.0", "0");
			agent.set(UPS + "6.2.1.2.10", "0.0.0.0.0.0.0.0.0.0.0");
		}
	}

	@Test
	public void trapIsLoggedAndShown() throws Exception {
		// In snmptrap's varbind syntax, t, o and i mark TimeTicks, an OID and an integer. The two
		// integers, 12 and 30, reappear in the log line and in the message checked below.
		UpsAgent.trap(trapPort, ".1.3.6.1.2.1.33.2", 1, ".1.3.6.1.2.1.1.3.0", "t", "100",
				".1.3.6.1.6.3.1.1.4.1.0", "o", ".1.3.6.1.2.1.33.2.0.1", UPS + "2.3.0", "i", "12",
				UPS + "2.2.0", "i", "30");
		// the text log that File > view event log opens
		showsWithin((Component) field(frame, "logArea"), "Estimated min. remaining: 12", 5000);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return messages().contains("Trap: On Battery (for 30 sec.) remaining autonomy: 12 min.");
			}
		}, 5000);

		// Under message mode 0 the test expects an alert JWindow; mode 2 is put back in finally
		// for the tests that follow.
		frame.setMessageMode(0);
		try {
			UpsAgent.trap(trapPort, ".1.3.6.1.2.1.33.2", 3);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return alertWindow() != null;
				}
			}, 5000);
		} finally {
			frame.setMessageMode(2);
		}
	}

	@Test
	public void trapLongerThan256BytesIsLogged() throws Exception {
		// "Server rack " is 12 characters, so 20 copies add 240 bytes to a datagram that already
		// carries the other varbinds, taking it past 256 bytes.
		UpsAgent.trap(trapPort, ".1.3.6.1.2.1.33.2", 1, ".1.3.6.1.2.1.1.3.0", "t", "100",
				".1.3.6.1.6.3.1.1.4.1.0", "o", ".1.3.6.1.2.1.33.2.0.1", UPS + "2.3.0", "i", "41",
				UPS + "2.2.0", "i", "30", UPS + "1.6.0", "s", "Server rack ".repeat(20));
		showsWithin((Component) field(frame, "logArea"), "Estimated min. remaining: 41", 5000);
	}

	/** A trap starts an alarm walk of its device, whose new alarm runs the alarm actions. */
	@Test
	public void trapStartsAnAlarmWalk() throws Exception {
		agent.set(UPS + "6.1.0", "1");
		agent.set(UPS + "6.2.1.2.1", "1.3.6.1.2.1.33.1.6.3.3");
		final Component alarms = tabs(frame).getComponentAt(6);
		try {
			// No poll is queued here, so the alarm is expected through the walk that the trap
			// starts; the wait needs both the flashing label and the node's flag.
			UpsAgent.trap(trapPort, ".1.3.6.1.2.1.33.2", 3);
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return flashing(alarms, 3) && node.alarms[3];
				}
			}, 20000);
			assertTrue(messages().contains("UPS stand-in " + app.ui.AlarmConfig.eventNames[2]));
		} finally {
			agent.set(UPS + "6.1.0", "0");
			agent.set(UPS + "6.2.1.2.1", "0.0.0.0.0.0.0.0.0.0.0");
		}
	}

	@Test
	public void identityAndControlSetsReachAgent() throws Exception {
		ConnectionSettingsFrame dialog = new ConnectionSettingsFrame(null);
		dialog.setUpsName("Rack caff\u00e8");
		dialog.setDeviceName("NAS");
		button(dialog.getContentPane(), "OK").doClick();
		// the agent keeps the bytes it got, read back as UTF-8
		valueWithin(UPS + "1.5.0", new String("Rack caff\u00e8".getBytes(), "UTF-8"));
		valueWithin(UPS + "1.6.0", "NAS");
		UPSnmp.sendShutdownDelay(30);
		valueWithin(UPS + "8.2.0", "30");
		UPSnmp.sendRebootDuration(60);
		valueWithin(UPS + "8.4.0", "60");
		// Puts the identity back to UPS-1, the value that walkAndPeriodicPollFillPanels looks for,
		// since test order is not fixed.
		UPSnmp.sendIdentity("UPS-1");
		valueWithin(UPS + "1.5.0", "UPS-1");
	}

	private static void showsWithin(final Component c, final String text, long ms) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return String.join("\n", texts((Container) c)).contains(text);
			}
		}, ms);
	}

	private static void valueWithin(final String oid, final String value) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// agent.get gives null for an OID it lacks, and equals(null) is false, so the wait
				// continues until the value appears.
				return value.equals(agent.get(oid));
			}
		}, 5000);
	}

	/** Whether the alarm tab's label for the alarm slot is flashing. */
	static boolean flashing(Component alarms, int slot) throws Exception {
		// The tab's allarme array holds one entry per slot; each entry's private flashing field is
		// read by reflection.
		return (Boolean) field(((Object[]) field(alarms, "allarme"))[slot], "flashing");
	}

	private static Window alertWindow() {
		// The alert is taken to be a visible JWindow whose glass pane is a ProgressGlassPane.
		for (Window w : Window.getWindows()) {
			if (w instanceof javax.swing.JWindow && w.isVisible()
					&& ((javax.swing.JWindow) w).getGlassPane() instanceof org.jvnet.flamingo.common.ProgressGlassPane) {
				return w;
			}
		}
		return null;
	}

	static JTabbedPane tabs(Container c) {
		return find(c, JTabbedPane.class).get(0);
	}

	/**
	 * Depth first: c's own text when c is a text component, then each child's label or text, then
	 * the texts under every child container, in component-tree order.
	 */
	static List<String> texts(Container c) {
		List<String> out = new ArrayList<String>();
		if (c instanceof JTextComponent) {
			out.add(((JTextComponent) c).getText());
		}
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel) {
				out.add(((JLabel) child).getText());
			} else if (child instanceof JTextComponent) {
				out.add(((JTextComponent) child).getText());
			}
			if (child instanceof Container) {
				out.addAll(texts((Container) child));
			}
		}
		return out;
	}
}
