/*
 * Tests the event panel of the main window's event tab. keep saves the bytes of event.log and
 * swaps in a test admin account; restore undoes both and points the shared panel back at the alarm
 * log. The tests log or write events, then read them back from the table and the file. Clear and
 * Export are driven by clicking their buttons: a helper thread answers the confirmation dialog,
 * and SwingSupport.chooseFile picks the export file.
 */
package app.floorplan;

import static app.settings.SwingSupport.button;
import static app.settings.SwingSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import Venus.UPSnmp;
import app.config.EventLog;
import app.settings.UpsManagerFrame;
import app.ui.UserAccount;

/**
 * The event list of the main window's event tab.
 */
public class EventPanelTest {

    private final File file = new File("event.log");
    private byte[] saved;
    private UserAccount user;

    @Before
    public void keep() throws Exception {
        // the static initialiser builds the main window, whose event tab this is
        assertEquals(UpsManagerFrame.class, UPSnmp.mainFrame.getClass());
        // null when the file does not exist, so restore deletes the file instead of writing it
        // back.
        saved = file.exists() ? Files.readAllBytes(file.toPath()) : null;
        user = UpsManagerFrame.account;
        UpsManagerFrame.account = new UserAccount("tester", "", true);
    }

    @After
    public void restore() throws Exception {
        UpsManagerFrame.account = user;
        UpsManagerFrame.eventPanel.setStore(UPSnmp.alarmLog);
        if (saved != null)
            Files.write(file.toPath(), saved);
        else
            file.delete();
    }

    @Test
    public void loggedEventShowsAndClearEmpties() throws Exception {
        EventPanel panel = UpsManagerFrame.eventPanel;
        EventLog log = new EventLog("", panel);
        panel.setStore(log);
        log.log(true, "High", "ups one", "on battery");
        // An empty task run through invokeAndWait finishes only after the event-thread work queued
        // before it, such as the table update from log.
        EventQueue.invokeAndWait(new Runnable() { public void run() { } });

        JTable table = find(panel, JTable.class).get(0);
        // The newest event is the last row; earlier rows may come from the existing event.log.
        int row = table.getRowCount() - 1;
        assertSame(EventPanel.addIcon, table.getValueAt(row, 0));
        assertEquals("High", table.getValueAt(row, 1));
        assertEquals("ups one", table.getValueAt(row, 3));
        assertEquals("on battery", table.getValueAt(row, 4));
        String text = new String(Files.readAllBytes(file.toPath()));
        // A file line holds the sign, level, time as the table shows it, device and message,
        // separated by tabs. lastIndexOf picks the newest such line.
        assertEquals("+\tHigh\t" + table.getValueAt(row, 2) + "\tups one\ton battery\n", text.substring(text.lastIndexOf("+\tHigh")));

        clickClearAndConfirm(panel);
        assertEquals(0, table.getRowCount());
        // Clear must empty both the table and the file.
        assertEquals(0, file.length());
    }

    /** Without a store, Clear empties event.log itself, leaving no stray byte. */
    @Test
    public void clearWithoutStoreEmptiesFile() throws Exception {
        // The panel is built after the file is written, so it should list this one event.
        Files.write(file.toPath(), "-\tLow\tnow\tups two\tback on line\n".getBytes());
        EventPanel panel = new EventPanel();
        assertEquals(1, find(panel, JTable.class).get(0).getRowCount());
        clickClearAndConfirm(panel);
        assertEquals(0, file.length());
    }

    /** Export writes the listed events to the chosen text file. */
    @Test
    public void exportWritesTheEventsToAFile() throws Exception {
        Files.write(file.toPath(), "-\tLow\tnow\tups two\tback on line\n".getBytes());
        EventPanel panel = new EventPanel();
        File out = File.createTempFile("events", ".txt");
        try {
            export(panel, out);
            // The export ends lines with \r\n where event.log uses \n.
            assertEquals("-\tLow\tnow\tups two\tback on line\r\n", new String(Files.readAllBytes(out.toPath())));
        } finally {
            out.delete();
        }
    }

    /** An export that fails, here on an event of fewer than five fields, is reported. */
    @Test
    public void failedExportIsReported() throws Exception {
        // Only three tab-separated fields, which the method comment names as the cause of the
        // failure.
        Files.write(file.toPath(), "-\tLow\tnow\n".getBytes());
        EventPanel panel = new EventPanel();
        File out = File.createTempFile("events", ".txt");
        try {
            export(panel, out);
            // Waits up to 5 s for a message dialog; a non-null answer means the failure was shown.
            assertNotNull(app.settings.SwingSupport.answerMessage(null, 5000));
        } finally {
            out.delete();
        }
    }

    /** Clicks Export and chooses the file out. */
    private static void export(final EventPanel panel, File out) throws Exception {
        app.settings.SwingSupport.chooseFile(new Runnable() {
            public void run() {
                // The button is found by its localized label, so the test follows the bundle's
                // text.
                button(panel, ResourceBundle.getBundle("i18n/ups").getString("export")).doClick();
            }
        }, out);
    }

    private static void clickClearAndConfirm(EventPanel panel) throws Exception {
        final AbstractButton clear = button(panel, ResourceBundle.getBundle("i18n/ManagerBundle").getString("clear"));
        // clear.doClick on the event thread blocks in the modal confirmation dialog. This thread
        // therefore polls up to 100 times, 50 ms apart, for a showing JDialog, and sets OK on its
        // option pane from the event thread. If no dialog appears within about 5 s, it gives up.
        Thread confirmer = new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < 100; i++) {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isShowing()) {
                            final JOptionPane pane = find(w, JOptionPane.class).get(0);
                            EventQueue.invokeLater(new Runnable() {
                                public void run() {
                                    pane.setValue(JOptionPane.OK_OPTION);
                                }
                            });
                            return;
                        }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        confirmer.start();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                clear.doClick();
            }
        });
        // Waits for the helper so no answering thread is left behind.
        confirmer.join();
    }
}
