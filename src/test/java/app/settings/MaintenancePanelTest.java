package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

import Venus.UPSnmp;

/**
 * Maintenance records kept in DBManutenzione.xml.
 */
public class MaintenancePanelTest {

    @Test
    public void recordsSurviveSaveAndLoad() throws Exception {
        // the main window, as UPSnmp's static initialiser builds it, holds the device tree
        assertEquals(UpsManagerFrame.class, UPSnmp.mainFrame.getClass());
        DefaultTreeModel tree = UpsManagerFrame.getTreeModel();
        DeviceNode ups = new DeviceNode("serviced ups", "127.0.0.77", 16101, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", 10);
        tree.insertNodeInto(ups, (DeviceNode) tree.getRoot(), 0);
        File db = new File("DBManutenzione.xml");
        byte[] shipped = Files.readAllBytes(db.toPath());
        try {
            MaintenancePanel panel = new MaintenancePanel();
            panel.loadData();
            panel.addRecord(ups, new GregorianCalendar(2020, 0, 15), 6);
            panel.saveData();

            MaintenancePanel restarted = new MaintenancePanel();
            restarted.loadData();
            JTable table = (JTable) ((JScrollPane) ((javax.swing.JPanel) restarted.getComponent(0)).getComponent(0)).getViewport().getView();
            assertEquals(1, table.getRowCount());
            assertSame(ups, table.getValueAt(0, 0));
            assertEquals(new GregorianCalendar(2020, 0, 15).getTime(), table.getValueAt(0, 1));
            assertEquals(6, table.getValueAt(0, 2));
            assertEquals(new GregorianCalendar(2020, 0, 15).getTime(), table.getValueAt(0, 3));
        } finally {
            Files.write(db.toPath(), shipped);
            tree.removeNodeFromParent(ups);
        }
    }
}
