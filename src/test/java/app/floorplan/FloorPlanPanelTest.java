package app.floorplan;

import static org.junit.Assert.assertSame;

import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

import Venus.UPSnmp;
import app.settings.DeviceNode;
import app.settings.UpsManagerFrame;

/**
 * The floor plan of the main window's map tab.
 */
public class FloorPlanPanelTest {

    /** "upone" on the top folder stays there. */
    @Test
    public void upOneOnRootStays() {
        UPSnmp.mainFrame.getClass();
        DefaultTreeModel tree = UpsManagerFrame.getTreeModel();
        FloorPlanPanel panel = new FloorPlanPanel();
        panel.showFolder((DeviceNode) tree.getRoot(), tree);
        new UpOneListener(panel).actionPerformed(null);
        assertSame(tree.getRoot(), panel.currentFolder);
    }
}
