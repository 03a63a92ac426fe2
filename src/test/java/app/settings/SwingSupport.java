package app.settings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Test support: drives the main window as a user does, and answers the modal dialogs it opens.
 */
final class SwingSupport {

	private SwingSupport() {
	}

	static <T extends Component> List<T> find(Component c, Class<T> type) {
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
	static AbstractButton button(Component c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (text.equals(b.getText()) || text.equals(b.getToolTipText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Runs the action (if any) on the event thread and closes the message box that opens; returns
	 * the message, or null when none opens within the time.
	 */
	static String answerMessage(Runnable action, long timeoutMs) throws Exception {
		if (action != null)
			SwingUtilities.invokeLater(action);
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			for (final Window w : Window.getWindows()) {
				List<JOptionPane> panes = find(w, JOptionPane.class);
				if (w.isShowing() && w instanceof JDialog && !panes.isEmpty()) {
					Object m = panes.get(0).getMessage();
					String text = m instanceof Object[] ? String.join("\n", toStrings((Object[]) m)) : String.valueOf(m);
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
	static void chooseFile(Runnable action, final File file) throws Exception {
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
	static void clickRow(final JTree tree, int row, final boolean popup) throws Exception {
		final Rectangle r = row < 0 ? new Rectangle(2, tree.getRowBounds(tree.getRowCount() - 1).y + 200, 1, 1)
				: tree.getRowBounds(row);
		onEdt(new Runnable() {
			public void run() {
				int button = popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
				long now = System.currentTimeMillis();
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, now, 0, r.x + 2, r.y + 2, 1, popup, button));
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, now, 0, r.x + 2, r.y + 2, 1, false, button));
			}
		});
	}
}
