package app.settings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import Venus.UPSnmp;
import app.config.EventLog;
import app.ui.UserAccount;
import snmp.TrapListener;
import snmp.UpsAgent;
import snmp.UpsPoller;

/**
 * Test support: starts the program behind the licence check as main does, drives the main window
 * as a user does, and answers the modal dialogs it opens.
 */
public final class SwingSupport {

	/**
	 * Set by serve and startAsManager and read back by stopServing and stopAsManager. A second
	 * start without a stop overwrites what was saved.
	 */
	private static Vector<UserAccount> savedUsers;
	private static UpsPoller oldPoller;

	private SwingSupport() {
	}

	/**
	 * What UPSnmp.main does once the licence check has passed, with the main window its static
	 * initialiser built: a new service, the event log, and the window set to both. Returns the service.
	 */
	public static UPSnmp startAsMain() {
		UPSnmp service = new UPSnmp();
		UPSnmp.alarmLog = new EventLog("", UpsManagerFrame.eventPanel);
		UPSnmp.mainFrame.setSnmp(service);
		return service;
	}

	/**
	 * startAsMain with the accounts as the users who may log in, and a new poller in place of the one
	 * running (so that its devices are not polled on after the test); stopServing undoes both.
	 */
	public static UPSnmp serve(UserAccount... users) {
		UPSnmp service = startAsMain();
		savedUsers = UPSnmp.loginUsers;
		// A copy of the given accounts; with none given, no user may log in.
		UPSnmp.loginUsers = new Vector<UserAccount>(Arrays.asList(users));
		oldPoller = UPSnmp.mainManager;
		UPSnmp.mainManager = new UpsPoller(service);
		return service;
	}

	public static void stopServing() {
		UPSnmp.loginUsers = savedUsers;
		stopAsManager();
	}

	/**
	 * startAsMain after the administrator's login, with the messages in message windows (mode 2),
	 * the traps heard on a free loopback port (returned) and a new poller in place of the one
	 * running; stopAsManager puts that one back.
	 */
	public static int startAsManager() throws Exception {
		UPSnmp.mainFrame.setListener(new UserAccount("admin", "", true));
		UPSnmp.mainFrame.setMessageMode(2);
		UPSnmp service = startAsMain();
		int port = UpsAgent.freePort();
		TrapListener listener = new TrapListener(port);
		listener.addListener(new TrapHandler(UPSnmp.mainFrame));
		Thread thread = new Thread(listener);
		// A daemon thread, so the listener does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		oldPoller = UPSnmp.mainManager;
		UPSnmp.mainManager = new UpsPoller(service);
		return port;
	}

	public static void stopAsManager() {
		// oldPoller is null until serve or startAsManager has run; without one of them this stops
		// the poller running and leaves null in its place.
		UPSnmp.mainManager.stop();
		UPSnmp.mainManager = oldPoller;
	}

	/** The messages queued in the message windows (modes 1 and 2). */
	@SuppressWarnings("unchecked")
	public static List<String> messages() throws Exception {
		List<String> out = new ArrayList<String>();
		for (Window w : Window.getWindows())
			if (w instanceof TrapDialog)
				for (Vector<String> entry : (Vector<Vector<String>>) field(w, "entries"))
					out.add(entry.elementAt(2));
		return out;
	}

	public static Object field(Object o, String name) throws Exception {
		// Only fields declared on the object's own class are found. A superclass field throws
		// NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	public static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The condition runs on the caller's thread at least once, every 100 ms, until it holds or
		// the deadline passes.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	/**
	 * Depth first with the component itself first, so get(0) is the first match in that order. A
	 * menu's items sit in its popup, not in getComponents, so they are walked separately.
	 */
	public static <T extends Component> List<T> find(Component c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				found.addAll(find(child, type));
		if (c instanceof javax.swing.JMenu)
			for (Component child : ((javax.swing.JMenu) c).getMenuComponents())
				found.addAll(find(child, type));
		return found;
	}

	/** The button or menu item whose text or tooltip is the given text. */
	public static AbstractButton button(Component c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (text.equals(b.getText()) || text.equals(b.getToolTipText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Runs the action (if any) on the event thread and closes the message box that opens; returns
	 * the message, or null when none opens within the time.
	 */
	public static String answerMessage(Runnable action, long timeoutMs) throws Exception {
		// Posted, not invokeAndWait: a modal message box would hold that call until closed, and
		// this thread must close it.
		if (action != null)
			SwingUtilities.invokeLater(action);
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			for (final Window w : Window.getWindows()) {
				List<JOptionPane> panes = find(w, JOptionPane.class);
				if (w.isShowing() && w instanceof JDialog && !panes.isEmpty()) {
					Object m = panes.get(0).getMessage();
					String text = m instanceof Object[] ? String.join("\n", toStrings((Object[]) m)) : String.valueOf(m);
					// Dispose, then run an empty task and wait for it, so events queued by the
					// dispose have run before the caller goes on.
					onEdt(new Runnable() {
						public void run() {
							w.dispose();
						}
					});
					onEdt(new Runnable() {
						public void run() {
						}
					});
					return text;
				}
			}
			Thread.sleep(50);
		}
		// Lets pending events run even when no box opened.
		onEdt(new Runnable() {
			public void run() {
			}
		});
		return null;
	}

	private static String[] toStrings(Object[] a) {
		String[] s = new String[a.length];
		for (int i = 0; i < a.length; i++)
			s[i] = String.valueOf(a[i]);
		return s;
	}

	/** Runs the action on the event thread and picks the file in the file chooser it opens. */
	public static void chooseFile(Runnable action, final File file) throws Exception {
		SwingUtilities.invokeLater(action);
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				final List<JFileChooser> choosers = find(w, JFileChooser.class);
				if (w.isShowing() && w instanceof JDialog && !choosers.isEmpty()) {
					onEdt(new Runnable() {
						public void run() {
							choosers.get(0).setSelectedFile(file);
							choosers.get(0).approveSelection();
						}
					});
					onEdt(new Runnable() {
						public void run() {
						}
					});
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no file chooser opened");
	}

	/** A press and release of the given button on the row of the tree, or below the rows for -1. */
	public static void clickRow(final JTree tree, int row, final boolean popup) throws Exception {
		// For -1 the point is 200 px below the last row, so the tree needs at least one row. The
		// +2 below keeps the point inside the row.
		final Rectangle r = row < 0 ? new Rectangle(2, tree.getRowBounds(tree.getRowCount() - 1).y + 200, 1, 1)
				: tree.getRowBounds(row);
		onEdt(new Runnable() {
			public void run() {
				int button = popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
				long now = System.currentTimeMillis();
				// Only the press carries the popup-trigger flag.
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, now, 0, r.x + 2, r.y + 2, 1, popup, button));
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, now, 0, r.x + 2, r.y + 2, 1, false, button));
			}
		});
	}
}
