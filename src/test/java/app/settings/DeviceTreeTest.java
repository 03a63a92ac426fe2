/*
 * Exercises the manager's device tree on the UpsManagerFrame that UPSnmp builds, after
 * startAsMain. Before each test, a fresh root labelled "Test net" is set on the shared tree model,
 * an admin account is installed, and a stopped UpsPoller becomes UPSnmp.mainManager; after each
 * test the window is hidden and the old root and account return. Tests act through toolbar and
 * menu buttons found by their bundle text and through tree rows clicked with SwingSupport, and
 * answer modal messages and file choosers with answerMessage and chooseFile. They then check the
 * node tree, the table model, private fields of the map panel, and the files written.
 */
package app.settings;

import static app.settings.SwingSupport.answerMessage;
import static app.settings.SwingSupport.button;
import static app.settings.SwingSupport.chooseFile;
import static app.settings.SwingSupport.clickRow;
import static app.settings.SwingSupport.field;
import static app.settings.SwingSupport.find;
import static app.settings.SwingSupport.onEdt;
import static app.settings.SwingSupport.startAsMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.tree.DefaultTreeModel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import Venus.UPSnmp;
import app.config.IniFile;
import app.ui.UserAccount;
import snmp.UpsPoller;

/**
 * The device tree of the main window, built as UPSnmp's static initialiser builds it, driven
 * behind the licence check: folders, devices, delete, rename, tree files, the path selector and
 * the selection from tree and table.
 */
public class DeviceTreeTest {

	/**
	 * Button texts and expected messages all come from this bundle, so the tests follow the texts
	 * of the current locale.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("i18n/ManagerBundle");

	private static UpsManagerFrame frame;
	private static UpsPoller poller;
	private static UpsPoller oldPoller;
	private DefaultTreeModel model;
	private Object oldRoot;
	private UserAccount oldAccount;
	private DeviceNode root;

	@BeforeClass
	public static void buildWindow() throws Exception {
		// Reading UPSnmp.mainFrame runs UPSnmp's static initialiser, which builds the window
		// before startAsMain runs.
		frame = UPSnmp.mainFrame;
		UPSnmp rmi = startAsMain();
		// a poller that serves nothing: a scheduled walk only marks the device
		oldPoller = UPSnmp.mainManager;
		poller = new UpsPoller(rmi);
		poller.stop();
		Thread.sleep(100);
	}

	@AfterClass
	public static void restorePoller() {
		UPSnmp.mainManager = oldPoller;
	}

	@Before
	public void freshTree() {
		// setListener below changes UpsManagerFrame.account, so the previous account is saved for
		// restoreTree.
		oldAccount = UpsManagerFrame.account;
		frame.setListener(new UserAccount("admin", "", true));
		model = UpsManagerFrame.getTreeModel();
		oldRoot = model.getRoot();
		// The host "dummy" makes this root a dummy node. Its label "Test net" is the first line of
		// saved tree files, and its name "Network:" starts every path in the path selector.
		root = new DeviceNode("Network:", "dummy", 0, 0, null, "Test net", 0, 0, 0, 0, 0, 0, "", "", 1);
		model.setRoot(root);
		frame.selectedPath = null;
		// Clears what an earlier test may have left, so no device counts as being polled and no
		// path starts out selected.
		poller.current = null;
		UPSnmp.mainManager = poller;
	}

	@After
	public void restoreTree() throws Exception {
		// Hidden on the EDT because the popup test shows the window.
		onEdt(new Runnable() {
			public void run() {
				frame.setVisible(false);
			}
		});
		// The original root goes back so that later test classes see the tree UPSnmp built.
		model.setRoot((DeviceNode) oldRoot);
		frame.selectedPath = null;
		UpsManagerFrame.account = oldAccount;
	}

	private AbstractButton tool(String key) {
		// Only the frame's first toolbar is searched; the button is matched by the given bundle
		// text.
		return button(find(frame, JToolBar.class).get(0), key);
	}

	private void click(final AbstractButton b) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	private DeviceNode device(String name, int type) {
		return new DeviceNode(name, "127.0.0.1", 16101, 162, null, null, 0, 0, 0, 0, 0, 0, "pub", "priv", type);
	}

	private DeviceNode folder(String name) {
		// Host "dummy" and type 0: the same values the toolbar's new folder gets, as the first
		// test asserts.
		return new DeviceNode(name, "dummy", 0, 0, null, " ", 0, 0, 0, 0, 0, 0, "public", "private", 0);
	}

	/** A folder of the name under the root, holding the device "UPS 1"; returns the device. */
	private DeviceNode upsIn(String name) {
		DeviceNode room = folder(name);
		DeviceNode ups = device("UPS 1", 10);
		root.add(room);
		room.add(ups);
		// The nodes were added directly rather than through the model, so reload is needed for the
		// JTree to see them.
		model.reload();
		return ups;
	}

	private int row(DeviceNode node) {
		// The parent must be expanded first, or getRowForPath returns -1 for a node that has no
		// visible row.
		frame.tree.expandPath(node.getTreePath().getParentPath());
		return frame.tree.getRowForPath(node.getTreePath());
	}

	@Test
	public void newFolderGoesToRootSelectedFolderOrBesideSelectedDevice() throws Exception {
		click(tool(BUNDLE.getString("newfolder")));
		assertEquals(1, root.getChildCount());
		DeviceNode created = (DeviceNode) root.getChildAt(0);
		assertEquals(BUNDLE.getString("newfolder"), created.toString());
		assertTrue(created.isDummy());
		assertEquals(0, created.nodeType);

		DeviceNode ups = device("UPS 1", 10);
		created.add(ups);
		model.reload();
		clickRow(frame.tree, row(created), false);
		click(tool(BUNDLE.getString("newfolder")));
		assertEquals(2, created.getChildCount());
		assertTrue(((DeviceNode) created.getChildAt(0)).isDummy());

		clickRow(frame.tree, row(ups), false);
		click(tool(BUNDLE.getString("newfolder")));
		assertEquals(3, created.getChildCount());
		assertSame(ups, created.getChildAt(2));
		assertTrue(((DeviceNode) created.getChildAt(1)).isDummy());
	}

	/** Fills the form of a new SNMP device and presses Create. */
	private NewSnmpObjectFrame newDevice(String name, String host, String pub, String priv, int type, Integer port)
			throws Exception {
		final NewSnmpObjectFrame form = new NewSnmpObjectFrame(frame);
		// The text fields are used by their order in the form: name, host, read community, write
		// community.
		List<JTextField> fields = find(form.getContentPane(), JTextField.class);
		fields.get(0).setText(name);
		fields.get(1).setText(host);
		fields.get(2).setText(pub);
		fields.get(3).setText(priv);
		// Combo index 1 selects type 11 and index 0 any other type.
		find(form.getContentPane(), JComboBox.class).get(0).setSelectedIndex(type == 11 ? 1 : 0);
		if (port != null) {
			// The spinner only matters once the custom-port button has been clicked, so it is set
			// only when a port is given.
			button(form.getContentPane(), BUNDLE.getString("cusport")).doClick();
			find(form.getContentPane(), JSpinner.class).get(0).setValue(port);
		}
		form.setVisible(true);
		return form;
	}

	@Test
	public void newDeviceAppearsInTreeAndTable() throws Exception {
		final NewSnmpObjectFrame form = newDevice("Rack PDU", "127.0.0.1", "pubA", "privA", 11, 16161);
		click(button(form.getContentPane(), BUNDLE.getString("create")));
		// Create must close and dispose the form, not just hide it.
		assertFalse(form.isDisplayable());
		assertEquals(1, root.getChildCount());
		DeviceNode node = (DeviceNode) root.getChildAt(0);
		assertEquals("Rack PDU", node.toString());
		assertEquals("127.0.0.1", node.host);
		assertEquals(16161, node.port);
		assertEquals("pubA", node.readCommunity);
		assertEquals("privA", node.writeCommunity);
		assertEquals(11, node.nodeType);

		// Row 0 is the root, and selecting it lists its one device in the table.
		clickRow(frame.tree, 0, false);
		JTable table = find(frame, JTable.class).get(0);
		assertEquals(1, table.getRowCount());
		assertSame(node, frame.upsTableModel.getRow(0));
	}

	@Test
	public void newDeviceRefusedByLicenceOrWrongHost() throws Exception {
		// The licence allows no devices, so the toolbar's button answers with the licence message.
		// The form built directly by newDevice does not go through that check.
		assertEquals(BUNDLE.getString("licensefull"), answerMessage(new Runnable() {
			public void run() {
				tool(BUNDLE.getString("newsnmpobject")).doClick();
			}
		}, 5000));

		// A host with ":161" appended is refused with the wrong-IP message; the form stays showing
		// and no node is added.
		final NewSnmpObjectFrame form = newDevice("Typo", "127.0.0.1:161", "public", "private", 10, null);
		try {
			assertEquals(BUNDLE.getString("wrongip"), answerMessage(new Runnable() {
				public void run() {
					button(form.getContentPane(), BUNDLE.getString("create")).doClick();
				}
			}, 5000));
			assertTrue(form.isShowing());
			assertEquals(0, root.getChildCount());
		} finally {
			form.dispose();
		}
	}

	@Test
	public void deleteRemovesSelectedNodeButNeverRoot() throws Exception {
		DeviceNode ups = upsIn("Room");
		DeviceNode room = (DeviceNode) ups.getParent();
		// With no node given, deleteNode answers with the nothing-selected message.
		assertEquals(BUNDLE.getString("errnothing"), answerMessage(new Runnable() {
			public void run() {
				frame.deleteNode(null);
			}
		}, 5000));

		clickRow(frame.tree, row(ups), false);
		click(tool(ResourceBundle.getBundle("i18n/ups").getString("Delete")));
		assertEquals(0, room.getChildCount());
		// Deleting the selected device also clears the selection.
		assertNull(frame.getSelectedNode());

		// Row 0 is the root; deleting it leaves the same root object and its one folder in place.
		clickRow(frame.tree, 0, false);
		click(tool(ResourceBundle.getBundle("i18n/ups").getString("Delete")));
		assertSame(root, model.getRoot());
		assertEquals(1, root.getChildCount());
	}

	@Test
	public void withoutTreeRightsNothingChanges() throws Exception {
		UserAccount viewer = new UserAccount("viewer", "", true);
		// With editTree off, each of the three toolbar buttons must answer "youdont". The button
		// text is passed as the assertion message, so a failure names the button.
		viewer.editTree = false;
		frame.setListener(viewer);
		root.add(device("UPS 1", 10));
		model.reload();
		// Row 1 is the device, so a node is selected and only the missing right blocks the
		// actions.
		clickRow(frame.tree, 1, false);
		for (final String tip : new String[] { BUNDLE.getString("newfolder"),
				ResourceBundle.getBundle("i18n/ups").getString("Delete"), BUNDLE.getString("salva") })
			assertEquals(tip, BUNDLE.getString("youdont"), answerMessage(new Runnable() {
				public void run() {
					tool(tip).doClick();
				}
			}, 5000));
		assertEquals(1, root.getChildCount());
	}

	@Test
	public void renameInPlace() throws Exception {
		final DeviceNode ups = device("UPS 1", 10);
		root.add(ups);
		model.reload();
		// Editing starts, the editor's text field takes the new text, and stopEditing commits it,
		// all on the EDT because they touch the live JTree.
		onEdt(new Runnable() {
			public void run() {
				frame.tree.startEditingAtPath(ups.getTreePath());
				find(frame.tree, JTextField.class).get(0).setText("Server UPS");
				frame.tree.stopEditing();
			}
		});
		// The same node object is renamed rather than replaced, and describe then starts with the
		// new name, host and port.
		assertSame(ups, root.getChildAt(0));
		assertEquals("Server UPS", ups.toString());
		assertTrue(ups.describe().startsWith("Server UPS,127.0.0.1,16101,"));
	}

	@Test
	public void saveAndOpenTreeFile() throws Exception {
		File ini = new File("jupsmon.ini");
		File db = new File("DBManutenzione.xml");
		// Saving, opening and the restarted frame all change these two files, so the originals are
		// kept and written back in finally.
		byte[] shippedIni = Files.readAllBytes(ini.toPath());
		byte[] shippedDb = Files.readAllBytes(db.toPath());
		File dir = Files.createTempDirectory("trees").toFile();
		UpsManagerFrame restarted = null;
		// A new UpsManagerFrame replaces this static model, so the current one is kept for the
		// finally block.
		Object frameModel = field(frame, "treeModel");
		try {
			DeviceNode room = folder("Rack room");
			root.add(room);
			room.add(folder("Spare"));
			room.add(device("UPS 1", 10));
			root.add(new DeviceNode("PDU 2", "127.0.0.2", 16102, 162, null, null, 0, 0, 0, 0, 0, 0, "pub2", "priv2", 11));
			model.reload();

			// the toolbar's save, a name without extension
			chooseFile(new Runnable() {
				public void run() {
					tool(BUNDLE.getString("salva")).doClick();
				}
			}, new File(dir, "site"));
			final File saved = new File(dir, "site.tree");
			List<String> lines = Files.readAllLines(saved.toPath());
			assertEquals("Test net", lines.get(0));
			assertEquals(".,Rack room,dummy,0,0, ,0,0,0,0,0,0,public,private,0", lines.get(1));
			assertEquals("..,Spare,dummy,0,0, ,0,0,0,0,0,0,public,private,0", lines.get(2));
			assertEquals("..,UPS 1,127.0.0.1,16101,162,null,0,0,0,0,0,0,pub,priv,10", lines.get(3));
			assertEquals(".,PDU 2,127.0.0.2,16102,162,null,0,0,0,0,0,0,pub2,priv2,11", lines.get(4));
			// The save also records its path as "defaulttree" under "Java common" in jupsmon.ini.
			assertEquals(saved.getPath(), new IniFile("jupsmon.ini").getValue("Java common", "defaulttree"));

			// File > Open: the devices are over the licence's limit of 0
			chooseFile(new Runnable() {
				public void run() {
					button(frame.getJMenuBar(), BUNDLE.getString("apri")).doClick();
				}
			}, saved);
			// A null runnable waits for the message the open has already raised. The whole content
			// is then dropped, folders included, leaving only the root label.
			assertEquals(BUNDLE.getString("licensefull"), answerMessage(null, 5000));
			DeviceNode opened = (DeviceNode) model.getRoot();
			assertEquals("Test net", opened.label);
			assertEquals(0, opened.getChildCount());

			// a tree of folders only opens whole (toolbar), saves the same (File > Save), and the
			// next start loads it
			final String folders = lines.get(0) + "\n" + lines.get(1) + "\n" + lines.get(2) + "\n";
			Files.write(saved.toPath(), folders.getBytes());
			chooseFile(new Runnable() {
				public void run() {
					tool(BUNDLE.getString("apri")).doClick();
				}
			}, saved);
			opened = (DeviceNode) model.getRoot();
			assertEquals("Test net", opened.label);
			DeviceNode reopened = opened.findChild("Rack room");
			assertEquals(".,Rack room,dummy,0,0, ,0,0,0,0,0,0,public,private,0",
					"." + ',' + reopened.describe());
			assertEquals("Spare", reopened.findChild("Spare").toString());
			final File copy = new File(dir, "copy.tree");
			chooseFile(new Runnable() {
				public void run() {
					button(frame.getJMenuBar(), BUNDLE.getString("salva")).doClick();
				}
			}, copy);
			// File > Save writes the folder-only tree byte for byte as it was read.
			assertEquals(folders, new String(Files.readAllBytes(copy.toPath())));
			assertEquals(copy.getPath(), new IniFile("jupsmon.ini").getValue("Java common", "defaulttree"));

			// The root is set back before the second frame is built; that frame reads defaulttree,
			// which now names copy.tree, so it must load the two folders from that file.
			model.setRoot(root);
			restarted = new UpsManagerFrame();
			DeviceNode started = (DeviceNode) UpsManagerFrame.getTreeModel().getRoot();
			assertEquals("Test net", started.label);
			assertEquals("Spare", started.findChild("Rack room").findChild("Spare").toString());
		} finally {
			if (restarted != null) {
				restarted.dispose();
				// Building the second frame replaced the static treeModel and eventPanel. Both are
				// set back here, the model by reflection and the panel from the old frame's log
				// scroll pane.
				Field f = UpsManagerFrame.class.getDeclaredField("treeModel");
				f.setAccessible(true);
				f.set(null, frameModel);
				UpsManagerFrame.eventPanel = (app.floorplan.EventPanel) ((javax.swing.JScrollPane) field(frame,
						"dataLogScroll")).getViewport().getView();
			}
			Files.write(ini.toPath(), shippedIni);
			Files.write(db.toPath(), shippedDb);
			// The directory is emptied first because File.delete does not remove a non-empty
			// directory.
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
	}

	/**
	 * Sets the selector on the EDT. Items are "Network:" plus the folder path plus "/" for a
	 * folder, or plus the device name for a device.
	 */
	private void choose(final String path) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				frame.upsSelector.setSelectedItem(path);
			}
		});
	}

	/** A depth that jumps two levels down opens as a child of the entry above it. */
	@Test
	public void treeFileWithDepthJumpOpens() throws Exception {
		File ini = new File("jupsmon.ini");
		byte[] shippedIni = Files.readAllBytes(ini.toPath());
		final File tree = File.createTempFile("jump", ".tree");
		// The shared tail of every line: a dummy folder with the " " label and type 0.
		String rest = ",dummy,0,0, ,0,0,0,0,0,0,public,private,0\n";
		// "Deep" has three dots right after a one-dot line, so its depth jumps from 1 to 3.
		Files.write(tree.toPath(), ("Test net\n.,Rack room" + rest + "...,Deep" + rest + ".,Other" + rest).getBytes());
		Thread open = new Thread(new Runnable() {
			public void run() {
				try {
					frame.openTreeFile(tree.getPath());
				} catch (java.io.IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
		// A daemon thread and a 10-second join turn a hang while reading into a failed assertion,
		// and the thread does not keep the JVM alive.
		open.setDaemon(true);
		try {
			open.start();
			open.join(10000);
			assertFalse("still reading the tree file", open.isAlive());
			DeviceNode opened = (DeviceNode) model.getRoot();
			assertEquals("Deep", opened.findChild("Rack room").findChild("Deep").toString());
			assertEquals("Other", opened.findChild("Other").toString());
		} finally {
			Files.write(ini.toPath(), shippedIni);
			tree.delete();
		}
	}

	/** Names with a quote stay whole strings in the web view's tree script. */
	@Test
	public void webTreeScriptEscapesQuotesInNames() {
		DeviceNode room = folder("Bob's room");
		root.add(room);
		room.add(device("Bob's UPS", 10));
		String script = root.toJavaScript();
		// Each quote must come out as backslash-quote in the script; the Java literal "\\'" holds
		// that two-character sequence.
		assertTrue(script, script.startsWith("var TREE_NODES = [['Bob\\'s room',null,null,['Bob\\'s UPS','http://"));
		assertTrue(script, script.endsWith("Bob\\'s room/Bob\\'s UPS?op=view','display'],],];"));
	}

	@Test
	public void pathSelectorShowsFolderAndWalksDevice() throws Exception {
		DeviceNode ups = upsIn("Rack room");
		DeviceNode room = (DeviceNode) ups.getParent();
		choose("Network:Rack room/");
		assertSame(room, frame.tree.getSelectionPath().getLastPathComponent());
		// Choosing the folder's path selects it in the tree, makes it the map's current folder and
		// lists its device, but schedules no walk, so hidden stays false.
		assertSame(room, field(frame.mapPanel, "currentFolder"));
		assertSame(ups, frame.upsTableModel.getRow(0));
		assertFalse(ups.treeListener.hidden);

		// the device being polled now is not scheduled again
		poller.current = ups.treeListener;
		choose("Network:Rack room/UPS 1");
		assertFalse(ups.treeListener.hidden);
		poller.current = null;
		// Once current is cleared, choosing the folder and then the device schedules the walk: the
		// map selects the device and hidden becomes true.
		choose("Network:Rack room/");
		choose("Network:Rack room/UPS 1");
		assertSame(ups, field(frame.mapPanel, "selectedNode"));
		assertTrue(ups.treeListener.hidden);
	}

	@Test
	public void treeClickShowsFolderAndSelectorStillWalksNextDevice() throws Exception {
		DeviceNode ups = upsIn("Rack room");
		DeviceNode room = (DeviceNode) ups.getParent();
		clickRow(frame.tree, row(room), false);
		assertSame(room, frame.getSelectedNode());
		assertSame(room, field(frame.mapPanel, "currentFolder"));
		// A click in the tree moves the selector to the folder's path and enables Delete, so the
		// selector and the tree agree.
		assertEquals("Network:Rack room/", frame.upsSelector.getSelectedItem());
		assertSame(ups, frame.upsTableModel.getRow(0));
		assertTrue(tool(ResourceBundle.getBundle("i18n/ups").getString("Delete")).isEnabled());
		assertFalse(ups.treeListener.hidden);

		choose("Network:Rack room/UPS 1");
		assertTrue(ups.treeListener.hidden);
	}

	@Test
	public void tableClickSelectsDeviceInTreeAndMap() throws Exception {
		final DeviceNode ups = upsIn("Rack room");
		clickRow(frame.tree, 0, false);
		final JTable table = find(frame, JTable.class).get(0);
		assertEquals(1, table.getRowCount());
		onEdt(new Runnable() {
			public void run() {
				table.setRowSelectionInterval(0, 0);
				// A release at (5,5) with button 1 is what drives the sync; selecting the row
				// alone is not enough. The device then becomes the tree and map selection and its
				// walk is scheduled.
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5,
						1, false, MouseEvent.BUTTON1));
			}
		});
		assertSame(ups, frame.tree.getSelectionPath().getLastPathComponent());
		assertSame(ups, field(frame.mapPanel, "selectedNode"));
		assertTrue(ups.treeListener.hidden);
	}

	@Test
	public void treePopupOnNodesOnlyAndPollItemsNeedSelection() throws Exception {
		DeviceNode ups = device("UPS 1", 10);
		root.add(ups);
		model.reload();
		onEdt(new Runnable() {
			public void run() {
				// The window must be showing at a real size for the popup to become visible.
				frame.setSize(800, 600);
				frame.setVisible(true);
			}
		});
		final JPopupMenu popup = (JPopupMenu) field(frame, "popupMenu");
		// Row -1 is a right-click that hits no node, and it must not open the popup.
		clickRow(frame.tree, -1, true);
		assertFalse(popup.isVisible());
		clickRow(frame.tree, row(ups), true);
		assertTrue(popup.isVisible());
		// The popup's first component is a label holding the node's name.
		assertEquals("UPS 1", ((javax.swing.JLabel) popup.getComponent(0)).getText());
		onEdt(new Runnable() {
			public void run() {
				popup.setVisible(false);
			}
		});

		frame.selectedPath = null;
		// Any RuntimeException from the two setters is stored here, so a throw shows up at the
		// null check below rather than being lost on the EDT.
		final RuntimeException[] thrown = new RuntimeException[1];
		for (final boolean subtree : new boolean[] { false, true })
			assertEquals(BUNDLE.getString("errnothing"), answerMessage(new Runnable() {
				public void run() {
					try {
						if (subtree)
							frame.setSubtreePolling(false);
						else
							frame.setSelectedPolling(false);
					} catch (RuntimeException e) {
						thrown[0] = e;
					}
				}
			}, 5000));
		assertNull(thrown[0]);

		UserAccount viewer = new UserAccount("viewer", "", true);
		// Without poll rights, the subtree setter answers "youdont" instead of changing polling.
		viewer.pollRights = false;
		frame.setListener(viewer);
		assertEquals(BUNDLE.getString("youdont"), answerMessage(new Runnable() {
			public void run() {
				frame.setSubtreePolling(true);
			}
		}, 5000));
	}
}
