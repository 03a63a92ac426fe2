/*
 * Tests the RMI service and the applet that uses it. bind runs once: it starts a local SNMP agent,
 * builds the service, and adds a folder holding one device, plus a second device at the top level,
 * to the manager's tree. It then binds the exported service in a registry on a free port and looks
 * up a stub, through which the tests make their calls. unbind unexports both and removes the added
 * nodes. awaitSelected polls the poller's active device. The applet tests drive the applet's table
 * and login window, then wait for the manager or the applet tree to follow.
 */
package Venus;

import static app.settings.SwingSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.ServerSocket;
import java.net.URL;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import org.jdesktop.swingx.JXLoginPane;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.settings.DeviceNode;
import app.settings.UpsTableModel;
import app.settings.SwingSupport;
import app.settings.UpsManagerFrame;
import app.ui.UserAccount;
import snmp.ManagedObject;
import snmp.UpsAgent;

/**
 * The RMI service UPSnmp.main binds with [Network] WEB=1 (on a free registry port here), and the
 * applet as its client.
 */
public class RemoteServiceTest {

	private static UpsAgent agent;
	private static Registry registry;
	private static UPSnmp service;
	private static RemoteInterface remote;
	private static DeviceNode folder, hallUps, topUps;

	@BeforeClass
	public static void bind() throws Exception {
		agent = new UpsAgent();
		// what main does once the licence check has passed
		service = SwingSupport.serve(new UserAccount("admin", "secret", true));
		DefaultTreeModel model = UpsManagerFrame.getTreeModel();
		folder = new DeviceNode("Hall", "dummy", 0, 0, null, null, 0, 0, 0, 0, 0, 0, "", "", 0);
		// Both devices point at the agent's port on this machine.
		hallUps = new DeviceNode("RMI-UPS", "127.0.0.1", agent.port, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", 10);
		topUps = new DeviceNode("RMI-TOP", "127.0.0.1", agent.port, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", 10);
		folder.add(hallUps);
		((DeviceNode) model.getRoot()).add(folder);
		((DeviceNode) model.getRoot()).add(topUps);
		// reload makes the tree model's views show the added nodes.
		model.reload();

		// Binding port 0 lets the system pick a free port. The socket is closed again so the
		// registry can bind that port.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		registry = LocateRegistry.createRegistry(port);
		// Exporting on port 0 uses an anonymous port. Calls through remote go over RMI, so the
		// tree and accounts the tests read are copies returned by the service.
		registry.bind("PowerNETGuard", (RemoteInterface) UnicastRemoteObject.exportObject(service, 0));
		remote = (RemoteInterface) LocateRegistry.getRegistry("127.0.0.1", port).lookup("PowerNETGuard");
	}

	@AfterClass
	public static void unbind() throws Exception {
		// true unexports even while calls are still running; the registry is an exported object
		// too and is released the same way.
		UnicastRemoteObject.unexportObject(service, true);
		UnicastRemoteObject.unexportObject(registry, true);
		folder.removeFromParent();
		topUps.removeFromParent();
		UpsManagerFrame.getTreeModel().reload();
		SwingSupport.stopServing();
		agent.stop();
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 s). The final assertSame makes a timeout fail
	 * with both devices shown.
	 */
	private static void awaitSelected(DeviceNode node) throws Exception {
		for (int i = 0; i < 100; i++) {
			ManagedObject active = UPSnmp.mainManager.getActiveDevice();
			if (active == node.treeListener)
				return;
			Thread.sleep(50);
		}
		assertSame(node.treeListener, UPSnmp.mainManager.getActiveDevice());
	}

	@Test
	public void clientGetsTheTreeAndTheUsers() throws Exception {
		DeviceNode root = (DeviceNode) remote.getTreeModel().getRoot();
		// The root of the tree the service returns is expected to be labelled "Network:".
		assertEquals("Network:", root.getUserObject());
		DeviceNode copy = root.findChild("Hall");
		assertEquals("RMI-UPS", ((DeviceNode) copy.getChildAt(0)).getUserObject());
		assertEquals("admin", remote.getLoginUsers("admin", "secret".toCharArray()).get(0).name);
		// no account for a wrong login
		assertTrue(remote.getLoginUsers("admin", "wrong".toCharArray()).isEmpty());
		// Takes the index of topUps among the leaf children of the manager's current device.
		// getSnmpTreeNode must resolve that same index to the same device.
		int top = UPSnmp.mainFrame.getCurrentDevice().getLeafChildren().indexOf(topUps);
		assertEquals("RMI-TOP", remote.getSnmpTreeNode(top).getUserObject());
	}

	@Test
	public void appletRowSelectsTheSameDeviceInTheManager() throws Exception {
		// the desktop tree shows the folder collapsed, the applet's copy fully expanded
		UPSnmp.mainFrame.tree.collapseRow(0);
		// Waits first for topUps to be the active device, then up to 10 s (200 × 50 ms) for its
		// flag. This way no walk is still running when the applet makes its selection.
		UPSnmp.mainManager.scheduleWalk(topUps.treeListener, true);
		awaitSelected(topUps);
		// a walk still running drops a selection made meanwhile (UpsPoller.run)
		for (int i = 0; i < 200 && !topUps.flagged; i++)
			Thread.sleep(50);

		final PowerNETApplet applet = new PowerNETApplet();
		applet.init();
		applet.remote = remote;
		applet.user = UPSnmp.loginUsers.get(0);
		DeviceNode root = (DeviceNode) remote.getTreeModel().getRoot();
		applet.tree.setModel(new DefaultTreeModel(root));
		// getRowCount is read again on each pass, so rows revealed by one expansion are expanded
		// later in the loop. The applet's copy ends up fully expanded while the desktop tree stays
		// collapsed.
		for (int row = 0; row < applet.tree.getRowCount(); row++)
			applet.tree.expandRow(row);
		Vector<DeviceNode> leaves = new Vector<DeviceNode>();
		// Collects, in tree order, the leaves whose isDummy is false; these become the rows of the
		// applet's table.
		for (DeviceNode leaf = (DeviceNode) root.getFirstLeaf(); leaf != null; leaf = (DeviceNode) leaf.getNextLeaf())
			if (!leaf.isDummy())
				leaves.add(leaf);
		applet.tableModel = new UpsTableModel(leaves, applet);
		final JTable table = find(applet, JTable.class).get(0);
		table.setModel(applet.tableModel);
		int row = 0;
		// Finds the table row of RMI-UPS; if that device were missing, getRow would run past the
		// end.
		while (!applet.tableModel.getRow(row).getUserObject().equals("RMI-UPS"))
			row++;
		table.setRowSelectionInterval(row, row);
		// The release event is passed on the event thread straight to each of the table's mouse
		// listeners. The applet should then select the same device in the manager, even though the
		// row numbers of the two trees differ.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				MouseEvent release = new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false);
				for (MouseListener l : table.getMouseListeners())
					l.mouseReleased(release);
			}
		});
		awaitSelected(hallUps);
	}

	/**
	 * The first login frame that is showing, or null if none is.
	 */
	private static JXLoginPane.JXLoginFrame loginFrame() {
		for (Frame f : Frame.getFrames())
			if (f instanceof JXLoginPane.JXLoginFrame && f.isShowing())
				return (JXLoginPane.JXLoginFrame) f;
		return null;
	}

	private static boolean appletShows(PowerNETApplet applet, String name) {
		Object root = applet.tree.getModel().getRoot();
		return root instanceof DeviceNode && ((DeviceNode) root).findChild(name) != null;
	}

	private static void logIn() throws Exception {
		// Waits up to 10 s for the login window, then fills in an account made in bind and fires
		// the login action on the event thread.
		SwingSupport.waitFor(() -> loginFrame() != null, 10000);
		final JXLoginPane pane = loginFrame().getPanel();
		SwingSupport.onEdt(new Runnable() {
			public void run() {
				pane.setUserName("admin");
				pane.setPassword("secret".toCharArray());
				pane.getActionMap().get(JXLoginPane.LOGIN_ACTION_COMMAND)
						.actionPerformed(new ActionEvent(pane, 0, JXLoginPane.LOGIN_ACTION_COMMAND));
			}
		});
	}

	/**
	 * The applet's login window accepts a user of the list; its tree then reloads from the service every 10 s, on the
	 * event thread; so again after a stop and a start.
	 */
	@Test
	public void appletLogsInAndReloadsTheTree() throws Exception {
		// the applet looks the service up at its code base's host on the registry port the code
		// names, as UPSnmp.main binds it
		Registry fixed = LocateRegistry.createRegistry(1099);
		// 1099 is the standard RMI registry port. The stub from the test registry is bound there
		// under the same name, so the applet finds the same service.
		fixed.bind("PowerNETGuard", registry.lookup("PowerNETGuard"));
		final URL codeBase = new URL("http://127.0.0.1/");
		final PowerNETApplet applet = new PowerNETApplet();
		// The stub gives the local code base as both document base and code base, and returns no
		// parameters and no applet context.
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return codeBase;
			}

			public URL getCodeBase() {
				return codeBase;
			}

			public String getParameter(String name) {
				return null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		DeviceNode added = new DeviceNode("RMI-NEW", "dummy", 0, 0, null, null, 0, 0, 0, 0, 0, 0, "", "", 0);
		try {
			applet.init();
			// A one-element array lets the lambda record whether any tree-model change came off
			// the event thread; the test asserts it did not.
			final boolean[] offEdt = { false };
			applet.tree.addPropertyChangeListener(JTree.TREE_MODEL_PROPERTY, e -> offEdt[0] |= !SwingUtilities.isEventDispatchThread());
			applet.start();
			logIn();
			// Up to 10 s for the login to finish and the first tree to arrive.
			SwingSupport.waitFor(() -> appletShows(applet, "Hall"), 10000);
			assertEquals("admin", applet.user.name);

			// a folder added to the manager's tree shows on the next reload
			UpsManagerFrame.getTreeModel().insertNodeInto(added, (DeviceNode) UpsManagerFrame.getTreeModel().getRoot(), 0);
			// 12 s gives time for the 10 s reload cycle stated in the method comment.
			SwingSupport.waitFor(() -> appletShows(applet, "RMI-NEW"), 12000);
			assertFalse(offEdt[0]);

			// the browser stops and starts the applet: after the login the tree reloads again
			applet.stop();
			UpsManagerFrame.getTreeModel().removeNodeFromParent(added);
			applet.start();
			logIn();
			SwingSupport.waitFor(() -> !appletShows(applet, "RMI-NEW"), 12000);
		} finally {
			// The cleanup runs whether or not the test passed: it stops the applet, closes any
			// login windows and restores the manager's tree.
			applet.stop();
			// a login window closed without a user ends the applet's JVM
			if (applet.user == null)
				applet.user = UPSnmp.loginUsers.get(0);
			SwingSupport.onEdt(new Runnable() {
				public void run() {
					for (Frame f : Frame.getFrames())
						if (f instanceof JXLoginPane.JXLoginFrame)
							f.dispose();
				}
			});
			// The body normally removes the node before the restart; it is removed here only if a
			// failure left it attached.
			if (added.getParent() != null)
				UpsManagerFrame.getTreeModel().removeNodeFromParent(added);
			// Frees port 1099 for other tests.
			UnicastRemoteObject.unexportObject(fixed, true);
		}
	}
}
