/*
 * Checks the shared main window UPSnmp.mainFrame: its toolbar, menus and tabs, the windows its
 * menus open, the rights check on quitting, loading maintenance records, readings handed back by
 * nodes, the alarm walk through UpsTrapHandler, and the message dialog's queue. admin gives each
 * test an admin account and records the windows already open. restore puts the account back and
 * disposes, on the event thread, every window opened since. opened finds a newly shown window of a
 * given type. Tests that change static state or files (tree root, poller, event panel,
 * pendingRefresh, DBManutenzione.xml) save it first and put it back in a finally block.
 */
package app.settings;

import static app.settings.SwingSupport.answerMessage;
import static app.settings.SwingSupport.button;
import static app.settings.SwingSupport.chooseFile;
import static app.settings.SwingSupport.find;
import static app.settings.SwingSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.tree.DefaultTreeModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import Venus.UPSnmp;
import app.floorplan.AboutFrame;
import app.floorplan.TextViewer;
import app.ui.UserAccount;
import snmp.UpsPoller;

/**
 * The main window as UPSnmp's static initialiser builds it, behind the licence check: its parts,
 * the File and Help menus, and the readings a node hands back to it.
 */
public class UpsManagerFrameTest {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("i18n/ManagerBundle");

	private UpsManagerFrame frame;
	private UserAccount oldAccount;
	/**
	 * Windows open before the test; opened and restore skip them, so only windows the test caused
	 * are found or disposed.
	 */
	private List<Window> before;

	@Before
	public void admin() {
		frame = UPSnmp.mainFrame;
		oldAccount = UpsManagerFrame.account;
		// The frame takes its account through setListener; restore writes the static account field
		// back directly.
		frame.setListener(new UserAccount("admin", "", true));
		before = new ArrayList<Window>(java.util.Arrays.asList(Window.getWindows()));
	}

	@After
	public void restore() throws Exception {
		UpsManagerFrame.account = oldAccount;
		for (final Window w : Window.getWindows())
			if (!before.contains(w))
				onEdt(new Runnable() {
					public void run() {
						w.dispose();
					}
				});
	}

	/**
	 * Returns the first window of the type that is showing and was not open before; otherwise
	 * fails with the type's simple name.
	 */
	private <T extends Window> T opened(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing() && !before.contains(w))
				return type.cast(w);
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	private AbstractButton menuItem(String text) {
		return button(frame.getJMenuBar(), text);
	}

	@Test
	public void windowHasToolbarMenusAndNineTabs() {
		// Only the toolbar's direct JButton children are counted; the one JComboBox is checked on
		// its own.
		JToolBar toolBar = find(frame, JToolBar.class).get(0);
		int buttons = 0;
		for (java.awt.Component c : toolBar.getComponents())
			if (c instanceof javax.swing.JButton)
				buttons++;
		assertEquals(9, buttons);
		assertEquals(1, find(toolBar, javax.swing.JComboBox.class).size());
		JMenuBar bar = frame.getJMenuBar();
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < bar.getMenuCount(); i++)
			menus.add(bar.getMenu(i).getText());
		assertEquals(java.util.Arrays.asList(BUNDLE.getString("file"), BUNDLE.getString("options"),
				BUNDLE.getString("help")), menus);
		JMenu file = bar.getMenu(0);
		// The returned items are not used: the lookups by localised text are the check.
		for (String key : new String[] { "userconf", "userlogout", "vieweventlog", "apri", "salva", "esci" })
			button(file, BUNDLE.getString(key));
		button(bar.getMenu(1), BUNDLE.getString("preferences..."));
		// The About text comes from a second bundle, i18n/ups, not from BUNDLE.
		button(bar.getMenu(2), ResourceBundle.getBundle("i18n/ups").getString("About"));
		assertEquals(9, find(frame, JTabbedPane.class).get(0).getTabCount());
	}

	@Test
	public void eventLogViewerShowsAndExportsTheLog() throws Exception {
		// Logged before the viewer opens, so the text area must hold the line with its trailing
		// newline.
		frame.logMessage("UPS 1 on battery");
		onEdt(new Runnable() {
			public void run() {
				menuItem(BUNDLE.getString("vieweventlog")).doClick();
			}
		});
		final TextViewer viewer = opened(TextViewer.class);
		assertTrue(find(viewer, JTextArea.class).get(0).getText().contains("UPS 1 on battery\n"));
		File dir = Files.createTempDirectory("log").toFile();
		File out = new File(dir, "events.txt");
		try {
			// chooseFile answers the file dialog with out while the runnable clicks export, so the
			// export lands in the temporary directory.
			chooseFile(new Runnable() {
				public void run() {
					button(viewer, ResourceBundle.getBundle("i18n/ups").getString("export")).doClick();
				}
			}, out);
			assertTrue(new String(Files.readAllBytes(out.toPath())).contains("UPS 1 on battery\n"));
		} finally {
			// The file is deleted before the directory, because a directory that still holds a
			// file is not deleted.
			out.delete();
			dir.delete();
		}
	}

	@Test
	public void aboutCountsTheDevices() throws Exception {
		DefaultTreeModel model = UpsManagerFrame.getTreeModel();
		Object oldRoot = model.getRoot();
		// A small tree for About to count: a root, a type 0 room folder, and two type 10 devices.
		// The label must contain the about3 text followed by " 2<br>".
		DeviceNode root = new DeviceNode("Network:", "dummy", 0, 0, null, "Test net", 0, 0, 0, 0, 0, 0, "", "", 1);
		DeviceNode room = new DeviceNode("Room", "dummy", 0, 0, null, " ", 0, 0, 0, 0, 0, 0, "", "", 0);
		root.add(room);
		room.add(new DeviceNode("UPS 1", "127.0.0.1", 161, 162, null, null, 0, 0, 0, 0, 0, 0, "p", "q", 10));
		room.add(new DeviceNode("UPS 2", "127.0.0.1", 162, 162, null, null, 0, 0, 0, 0, 0, 0, "p", "q", 10));
		// The window's root is replaced for this test only; the finally block sets the earlier
		// root back.
		model.setRoot(root);
		try {
			onEdt(new Runnable() {
				public void run() {
					menuItem(ResourceBundle.getBundle("i18n/ups").getString("About")).doClick();
				}
			});
			AboutFrame about = opened(AboutFrame.class);
			boolean counted = false;
			for (JLabel l : find(about, JLabel.class))
				counted |= l.getText() != null && l.getText().contains(BUNDLE.getString("about3") + " 2<br>");
			assertTrue(counted);
		} finally {
			model.setRoot((DeviceNode) oldRoot);
		}
	}

	/** About's licence button opens the licence dialog, which refuses the key and leaves About open. */
	@Test
	public void aboutLicenceButtonOpensTheLicenceDialog() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				menuItem(ResourceBundle.getBundle("i18n/ups").getString("About")).doClick();
			}
		});
		final AboutFrame about = opened(AboutFrame.class);
		// Posted with invokeLater rather than onEdt, so the test thread is not held while the
		// licence dialog is up. waitFor then polls up to 5000 ms for a dialog owned by About.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button(about, BUNDLE.getString("insertcode")).doClick();
			}
		});
		SwingSupport.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows())
					if (w instanceof license.LicenseDialog && w.isShowing() && w.getOwner() == about)
						return true;
				return false;
			}
		}, 5000);
		onEdt(new Runnable() {
			public void run() {
				opened(license.LicenseDialog.class).dispose();
			}
		});
		// An empty event-thread task lets the events queued by dispose run before About is
		// checked.
		onEdt(new Runnable() {
			public void run() {
			}
		});
		assertTrue(about.isShowing());
	}

	/** File > log out drops the rights at once, and the login window lets a user of the list in again. */
	@Test
	public void logOutAndLogInAgain() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				menuItem(BUNDLE.getString("userlogout")).doClick();
			}
		});
		// Logging out must set the shared emptyUser object at once, before any new login.
		assertTrue(UpsManagerFrame.account == app.ui.UserManagerDialog.emptyUser);
		// The login window is recognised by the JXLoginPane it contains.
		SwingSupport.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows())
					if (w.isShowing() && !find(w, org.jdesktop.swingx.JXLoginPane.class).isEmpty())
						return true;
				return false;
			}
		}, 5000);
		onEdt(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows())
					if (w.isShowing() && !find(w, org.jdesktop.swingx.JXLoginPane.class).isEmpty()) {
						org.jdesktop.swingx.JXLoginPane pane = find(w, org.jdesktop.swingx.JXLoginPane.class).get(0);
						pane.setUserName("admin");
						pane.setPassword("admin".toCharArray());
						// The button text "Login" is matched as a literal, not through a bundle.
						button(w, "Login").doClick();
					}
			}
		});
		// Login finishes off the test thread, so the name is polled for up to 5000 ms before the
		// rights are checked.
		SwingSupport.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return "admin".equals(UpsManagerFrame.account.name);
			}
		}, 5000);
		assertTrue(UpsManagerFrame.account.userAdmin);
	}

	@Test
	public void quitNeedsConfigurationRights() throws Exception {
		// Without configuration rights, each of the three ways to quit (menu item, toolbar button,
		// window closing) must show the youdont message. answerMessage returns the text it
		// answered.
		UserAccount viewer = new UserAccount("viewer", "", true);
		viewer.configRights = false;
		frame.setListener(viewer);
		assertEquals(BUNDLE.getString("youdont"), answerMessage(new Runnable() {
			public void run() {
				menuItem(BUNDLE.getString("esci")).doClick();
			}
		}, 5000));
		assertEquals(BUNDLE.getString("youdont"), answerMessage(new Runnable() {
			public void run() {
				button(find(frame, JToolBar.class).get(0), BUNDLE.getString("esci")).doClick();
			}
		}, 5000));
		assertEquals(BUNDLE.getString("youdont"), answerMessage(new Runnable() {
			public void run() {
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		}, 5000));
	}

	/** A maintenance record of a device not in the tree is skipped; the window is still built whole. */
	@Test
	public void maintenanceRecordOfAnAbsentDeviceIsSkipped() throws Exception {
		File db = new File("DBManutenzione.xml");
		// The shipped maintenance file is read first and written back in the finally block, since
		// saveData replaces it.
		byte[] shipped = Files.readAllBytes(db.toPath());
		// The tree model and event panel are kept because the finally block puts them back after a
		// second frame is built. The tree model goes back through reflection on its private static
		// field.
		DefaultTreeModel model = UpsManagerFrame.getTreeModel();
		app.floorplan.EventPanel events = UpsManagerFrame.eventPanel;
		// A one-element array lets the anonymous runnable reach the frame assigned later in the
		// try block.
		final UpsManagerFrame[] built = new UpsManagerFrame[1];
		try {
			MaintenancePanel saved = new MaintenancePanel();
			// The record names a device at an address that the tree does not hold, so loading it
			// has no node to attach to.
			saved.addRecord(new DeviceNode("gone", "127.0.0.79", 161, 162, null, null, 0, 0, 0, 0, 0, 0, "p", "q", 10),
					new java.util.GregorianCalendar(2020, 0, 15), 6);
			saved.saveData();
			built[0] = new UpsManagerFrame();
			// The new frame's first maintenance table keeps its MaintenanceTableModel and shows no
			// rows.
			javax.swing.JTable records = find(find(built[0], MaintenancePanel.class).get(0), javax.swing.JTable.class).get(0);
			assertTrue(records.getModel() instanceof MaintenanceTableModel);
			assertEquals(0, records.getRowCount());
			UserAccount viewer = new UserAccount("viewer", "", true);
			viewer.configRights = false;
			built[0].setListener(viewer);
			// The new frame still answers a close with the rights check, which shows the rest of
			// it was built.
			assertEquals(BUNDLE.getString("youdont"), answerMessage(new Runnable() {
				public void run() {
					built[0].dispatchEvent(new WindowEvent(built[0], WindowEvent.WINDOW_CLOSING));
				}
			}, 5000));
		} finally {
			Files.write(db.toPath(), shipped);
			java.lang.reflect.Field f = UpsManagerFrame.class.getDeclaredField("treeModel");
			f.setAccessible(true);
			f.set(null, model);
			UpsManagerFrame.eventPanel = events;
			if (built[0] != null)
				built[0].dispose();
		}
	}

	/**
	 * Set by polling and restored by each caller in finally.
	 */
	private UpsPoller oldPoller;

	/** Makes the node the device polled now, as the poller does when it connects. */
	private void polling(DeviceNode node) {
		if (frame.snmp == null)
			frame.setSnmp(new UPSnmp());
		oldPoller = UPSnmp.mainManager;
		// A fresh poller is stopped at once so it does no polling of its own; only its current
		// node is used.
		UpsPoller poller = new UpsPoller(new UPSnmp());
		poller.stop();
		poller.current = node.treeListener;
		UPSnmp.mainManager = poller;
	}

	@Test
	public void outletLineSeriesKeepTheirPointCap() throws Exception {
		DeviceNode pdu = new DeviceNode("PDU", "127.0.0.1", 161, 162, null, null, 0, 0, 0, 0, 0, 0, "p", "q", 11);
		// 10001 points one second apart, starting 20000 s ago, so every point lies in the past.
		// Both lines start one point above the 10000 cap.
		long start = System.currentTimeMillis() - 20000000L;
		for (int i = 0; i <= 10000; i++) {
			pdu.lineASeries.add(new org.jfree.data.time.Second(new java.util.Date(start + i * 1000L)), 230, false);
			pdu.lineBSeries.add(new org.jfree.data.time.Second(new java.util.Date(start + i * 1000L)), 230, false);
		}
		// the charts tab's other range button: the series are capped only by the point limit
		UpsChartPanel charts = find(frame, UpsChartPanel.class).get(0);
		javax.swing.AbstractButton dynamic = null;
		// The range buttons share one ButtonGroup; the member other than fixedRangeButton is taken
		// as the other range.
		for (java.util.Enumeration<javax.swing.AbstractButton> e = ((javax.swing.DefaultButtonModel) charts.fixedRangeButton
				.getModel()).getGroup().getElements(); e.hasMoreElements();) {
			javax.swing.AbstractButton b = e.nextElement();
			if (b != charts.fixedRangeButton)
				dynamic = b;
		}
		dynamic.doClick();
		polling(pdu);
		try {
			// Worked through: A gets a sample and holds 10002, then one point is cut from each
			// line, giving 10001 and 10000. B's sample makes it 10001, then both are cut to 10000.
			frame.setLineVoltage(231, 0, true);
			frame.setLineVoltage(232, 1, true);
		} finally {
			UPSnmp.mainManager = oldPoller;
			// Puts the fixed range back for later tests.
			charts.fixedRangeButton.doClick();
		}
		// each sample of either line trims one point of both once they are over 10000
		assertEquals(10000, pdu.lineASeries.getItemCount());
		assertEquals(10000, pdu.lineBSeries.getItemCount());
	}

	/** Each reading a node hands back through writeTo lands in the same field of the device polled now. */
	@Test
	public void writeToHandsEveryReadingBack() throws Exception {
		DeviceNode polled = new DeviceNode("UPS 1", "127.0.0.1", 161, 162, null, null, 0, 0, 0, 0, 0, 0, "p", "q", 10);
		// Same address, port and type as polled. Every field is set on saved, while polled keeps
		// the constructor's defaults until writeTo copies them over.
		DeviceNode saved = new DeviceNode("UPS 1", "127.0.0.1", 161, 162, null, null, 0, 0, 0, 0, 0, 0, "p", "q", 10);
		saved.manufacturer = "Maker";
		saved.model = "M-3000";
		saved.description = "Desc";
		saved.agentSoftware = "FW 2";
		saved.upsName = "UPS-1";
		saved.attachedDevices = "Rack";
		saved.batteryStatus = 1;
		saved.secondsOnBattery = 2;
		saved.autonomy = 3;
		saved.batteryLevel = 4;
		saved.batteryVoltage = 545;
		saved.batteryCurrent = 6;
		saved.temperature = 27;
		saved.inputFrequency = 500;
		saved.inputCurrent = 9;
		saved.inputVoltages = new int[] { 230, 231, 232 };
		saved.inputPower = 10;
		saved.outputFrequency = 499;
		saved.outputVoltageL1 = 11;
		saved.outputVoltageL2 = 12;
		saved.outputVoltageL3 = 13;
		saved.loadL1 = 14;
		saved.loadL2 = 15;
		saved.loadL3 = 16;
		saved.shutdownType = 1;
		saved.shutdownDelay = 17;
		saved.startupDelay = 18;
		saved.rebootDuration = 19;
		saved.autoRestart = 2;
		saved.bypassL1 = 20;
		saved.bypassL2 = 21;
		saved.bypassL3 = 22;
		saved.bypassFrequency = 501;
		saved.outputVA = 3000;
		saved.outputPower = 2400;
		saved.phases = 4;
		polling(polled);
		try {
			saved.writeTo(frame, true);
		} finally {
			UPSnmp.mainManager = oldPoller;
		}
		String[] fields = { "manufacturer", "model", "description", "agentSoftware", "upsName", "attachedDevices", "batteryStatus",
				"secondsOnBattery", "autonomy", "batteryLevel", "batteryVoltage", "batteryCurrent", "temperature",
				"inputFrequency", "inputCurrent", "inputPower", "outputFrequency", "outputVoltageL1", "outputVoltageL2", "outputVoltageL3",
				"loadL1", "loadL2", "loadL3", "shutdownType", "shutdownDelay", "startupDelay", "rebootDuration", "autoRestart", "bypassL1",
				"bypassL2", "bypassL3", "bypassFrequency", "outputVA", "outputPower", "phases" };
		// getField reaches public fields only. The field name is the assert message, so a failure
		// names the field.
		for (String name : fields)
			assertEquals(name, DeviceNode.class.getField(name).get(saved), DeviceNode.class.getField(name).get(polled));
		// Arrays are compared as text, because assertEquals on two arrays would compare their
		// identity.
		assertEquals(java.util.Arrays.toString(saved.inputVoltages), java.util.Arrays.toString(polled.inputVoltages));
	}

	/**
	 * The alarm walk as the poller makes it, closing the handler first: an alarm row, then empty rows
	 * past the grace, raises the alarm once and keeps it; a later walk of empty rows ends it once.
	 */
	@Test
	public void alarmWalkKeepsItsAlarmUntilAWalkWithoutIt() throws Exception {
		// Port 16199 matches the SnmpTarget built below, so the handler's rows are read for this
		// node.
		DeviceNode ups = new DeviceNode("UPS 1", "127.0.0.1", 16199, 162, null, null, 0, 0, 0, 0, 0, 0, "p", "q", 10);
		DefaultTreeModel model = UpsManagerFrame.getTreeModel();
		model.insertNodeInto(ups, (DeviceNode) model.getRoot(), 0);
		SwingSupport.startAsMain();
		polling(ups);
		// The earlier pendingRefresh is kept and set back in finally.
		frame.setMessageMode(2);
		boolean oldRefresh = UpsManagerFrame.pendingRefresh;
		// end events are shown as well
		UpsManagerFrame.pendingRefresh = true;
		// Message texts as the handler queues them. The counts taken first leave out messages from
		// earlier tests.
		String raised = "UPS 1 " + app.ui.AlarmConfig.eventNames[2];
		String ended = "UPS 1 " + BUNDLE.getString("endevent") + " " + app.ui.AlarmConfig.eventNames[2];
		int raisedBefore = count(raised), endedBefore = count(ended);
		try {
			UpsTrapHandler handler = new UpsTrapHandler(frame);
			snmp.SnmpTarget target = new snmp.SnmpTarget(java.net.InetAddress.getByName("127.0.0.1"), 16199);
			handler.close();
			// The last arc of the alarm id, 3, is the index checked in ups.alarms.
			handler.handleMessage(alarmRow("1.3.6.1.2.1.33.1.6.3.3"), target);
			// the walk's other nine rows are empty: eight are the grace (the alarm counted one)
			for (int i = 0; i < 9; i++)
				handler.handleMessage(alarmRow("0.0.0.0.0.0.0.0.0.0.0"), target);
			assertTrue(ups.alarms[3]);
			assertEquals(3, ups.status);
			assertEquals(raisedBefore + 1, count(raised));
			assertEquals(endedBefore, count(ended));

			// Closing again starts a new walk. Ten empty rows make a walk without the alarm, which
			// clears alarms[3], sets status 1 and queues one end message.
			handler.close();
			for (int i = 0; i < 10; i++)
				handler.handleMessage(alarmRow("0.0.0.0.0.0.0.0.0.0.0"), target);
			assertTrue(!ups.alarms[3]);
			assertEquals(1, ups.status);
			assertEquals(endedBefore + 1, count(ended));
		} finally {
			UpsManagerFrame.pendingRefresh = oldRefresh;
			UPSnmp.mainManager = oldPoller;
			model.removeNodeFromParent(ups);
		}
	}

	/** How many of the queued messages are the text. */
	private static int count(String text) throws Exception {
		// Counts only exact matches among the queued messages.
		return java.util.Collections.frequency(SwingSupport.messages(), text);
	}

	/** A reply holding one row of the alarm table. */
	private static snmp.Message alarmRow(String alarm) {
		// One varbind whose value is the alarm id; the message uses the community public.
		snmp.Pdu pdu = new snmp.Pdu();
		pdu.varBinds = new java.util.Vector<snmp.VarBind>();
		pdu.varBinds.add(new snmp.VarBind(new snmp.Asn1Value(new snmp.ObjectId("1.3.6.1.2.1.33.1.6.2.1.2.1")),
				new snmp.Asn1Value(alarm)));
		return new snmp.Message("public", pdu);
	}

	/** Closing the message window shows the next queued message; the window stays until the last. */
	@Test
	public void closingMessageWindowShowsNextEntry() throws Exception {
		// Two entries are queued. Closing must show the second in place of the first, and the
		// dialog's private entries field, read through reflection, must hold only that one.
		final TrapDialog dialog = new TrapDialog("", false);
		for (String text : new String[] { "first", "second" })
			dialog.addEntry(new java.util.Vector<String>(java.util.Arrays.asList("UPS 1", "now", text)));
		SwingSupport.waitFor(() -> dialog.isShowing(), 5000);
		onEdt(new Runnable() {
			public void run() {
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			}
		});
		assertTrue(dialog.isShowing());
		assertEquals("[[UPS 1, now, second]]", SwingSupport.field(dialog, "entries").toString());
	}
}
