/*
 * Saves, reloads, deletes and checks maintenance records kept per device in DBManutenzione.xml, in
 * the working directory. Each record holds a device node, a start date, an interval and a date in
 * column 3 that the daily check moves to the present. The save test resolves devices through the
 * main window's tree model, so it first puts its node there. It restores the shipped file and
 * removes the node in a finally block. The daily check is run as a Runnable on its own thread, and
 * its events are read back from the message windows through SwingSupport.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.swing.JButton;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

import Venus.UPSnmp;
import app.ui.AlarmConfig;

/**
 * Maintenance records kept in DBManutenzione.xml.
 */
public class MaintenancePanelTest {

    @Test
    public void recordsSurviveSaveAndLoad() throws Exception {
        // the main window, as UPSnmp's static initialiser builds it, holds the device tree
        assertEquals(UpsManagerFrame.class, UPSnmp.mainFrame.getClass());
        // The node must be in this shared model before loadData runs, or the reloaded record
        // cannot point back to it.
        DefaultTreeModel tree = UpsManagerFrame.getTreeModel();
        DeviceNode ups = new DeviceNode("serviced ups", "127.0.0.77", 16101, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", 10);
        tree.insertNodeInto(ups, (DeviceNode) tree.getRoot(), 0);
        File db = new File("DBManutenzione.xml");
        // The shipped bytes are kept so the finally block can rewrite the file exactly, even when
        // an assertion fails part way.
        byte[] shipped = Files.readAllBytes(db.toPath());
        try {
            MaintenancePanel panel = new MaintenancePanel();
            panel.loadData();
            panel.addRecord(ups, new GregorianCalendar(2020, 0, 15), 6);
            panel.saveData();

            // A second panel loads only what the first one wrote to disk, as it would after a
            // restart.
            MaintenancePanel restarted = new MaintenancePanel();
            restarted.loadData();
            // The table sits in the scroll pane that is the first child of the panel's first
            // child.
            JTable table = (JTable) ((JScrollPane) ((javax.swing.JPanel) restarted.getComponent(0)).getComponent(0)).getViewport().getView();
            assertEquals(1, table.getRowCount());
            // The same node, not an equal copy, so the reloaded record was resolved to the node in
            // the tree.
            assertSame(ups, table.getValueAt(0, 0));
            assertEquals(new GregorianCalendar(2020, 0, 15).getTime(), table.getValueAt(0, 1));
            assertEquals(6, table.getValueAt(0, 2));
            // Column 3 starts equal to the date given to addRecord, until the daily check moves
            // it.
            assertEquals(new GregorianCalendar(2020, 0, 15).getTime(), table.getValueAt(0, 3));
        } finally {
            Files.write(db.toPath(), shipped);
            // Without this the node would stay in the shared tree for every later test.
            tree.removeNodeFromParent(ups);
        }
    }

    private static DeviceNode ups(String name) {
        return new DeviceNode(name, "127.0.0.78", 16101, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", 10);
    }

    private static JTable table(MaintenancePanel panel) {
        return SwingSupport.find(panel, JTable.class).get(0);
    }

    /** Delete removes the selected record. */
    @Test
    public void deleteRemovesSelectedRecord() throws Exception {
        // These nodes are never added to the tree, because only the in-memory table is checked.
        DeviceNode first = ups("first ups"), second = ups("second ups");
        // as the main window starts it, from the shipped (empty) DBManutenzione.xml
        MaintenancePanel panel = new MaintenancePanel();
        panel.loadData();
        panel.addRecord(first, new GregorianCalendar(2020, 0, 15), 6);
        panel.addRecord(second, new GregorianCalendar(2021, 0, 15), 12);
        final JTable table = table(panel);
        // Selects index 1, the second record, so the check below shows that the other row was
        // kept.
        table.setRowSelectionInterval(1, 1);
        // The button is found by its label in the i18n/ups bundle, so this follows whatever
        // language that bundle resolves to.
        final JButton delete = (JButton) SwingSupport.button(panel, ResourceBundle.getBundle("i18n/ups").getString("Delete"));
        // The click runs on the event thread and invokeAndWait returns only after the handler has
        // finished, so the row count below is final.
        SwingSupport.onEdt(new Runnable() {
            public void run() {
                delete.doClick();
            }
        });
        assertEquals(1, table.getRowCount());
        assertSame(first, table.getValueAt(0, 0));
    }

    /** Delete with no row selected leaves the records as they are. */
    @Test
    public void deleteWithoutSelectionKeepsRecords() throws Exception {
        MaintenancePanel panel = new MaintenancePanel();
        panel.loadData();
        panel.addRecord(ups("kept ups"), new GregorianCalendar(2020, 0, 15), 6);
        final JButton delete = (JButton) SwingSupport.button(panel, ResourceBundle.getBundle("i18n/ups").getString("Delete"));
        SwingSupport.onEdt(new Runnable() {
            public void run() {
                delete.doClick();
            }
        });
        assertEquals(1, table(panel).getRowCount());
    }

    /** The daily check raises the maintenance event for an overdue device only, and restarts its interval. */
    @Test
    public void dailyCheckRaisesMaintenanceEventForOverdueDevice() throws Exception {
        DeviceNode overdue = ups("overdue ups"), serviced = ups("serviced ups");
        MaintenancePanel panel = new MaintenancePanel();
        // A start date years in the past with an interval of 6 makes this record overdue.
        panel.addRecord(overdue, new GregorianCalendar(2020, 0, 15), 6);
        // A start date of today with the same interval keeps this one inside its interval.
        panel.addRecord(serviced, new GregorianCalendar(), 6);
        final String raised = "overdue ups " + AlarmConfig.eventNames[52 - 24];
        final String notRaised = "serviced ups " + AlarmConfig.eventNames[52 - 24];
        // The event needs a running service and event log, which startAsMain sets up as main does.
        SwingSupport.startAsMain();
        // Mode 2 puts the messages in TrapDialog windows, the only place SwingSupport.messages
        // reads from.
        UPSnmp.mainFrame.setMessageMode(2);
        // The table model is itself the Runnable that does the daily check.
        Thread daily = new Thread((Runnable) SwingSupport.field(panel, "model"));
        daily.setDaemon(true);
        try {
            // the check runs once a day; an interrupt cuts the wait short
            daily.start();
            daily.interrupt();
            SwingSupport.waitFor(() -> SwingSupport.messages().contains(raised), 10000);
            assertTrue(!SwingSupport.messages().contains(notRaised));
            final MaintenanceTableModel records = (MaintenanceTableModel) SwingSupport.field(panel, "model");
            // Row 0 is the overdue record, and its column 3 must move to within a minute of now
            // once the event is raised.
            SwingSupport.waitFor(() -> System.currentTimeMillis() - ((java.util.Date) records.getValueAt(0, 3)).getTime() < 60000, 10000);
        } finally {
            // A second interrupt ends the thread, which would otherwise go back to its daily wait.
            daily.interrupt();
            UPSnmp.mainFrame.setMessageMode(0);
            // Open message windows are disposed so that messages() in later tests does not see
            // these events.
            SwingSupport.onEdt(new Runnable() {
                public void run() {
                    for (java.awt.Window w : java.awt.Window.getWindows())
                        if (w instanceof TrapDialog)
                            w.dispose();
                }
            });
        }
    }
}
