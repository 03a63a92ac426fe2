/*
 * Drives the map tab's FloorPlanPanel inside the real main window. Synthetic mouse events are
 * dispatched to it on the event thread, its popup items are clicked, and its painting is captured
 * into an image whose pixels are checked. The window, the panel and a stopped poller are built
 * once and shared by the first tests. Before each test a folder holding one device at (100,100) is
 * inserted into the shared tree and shown; afterwards it is removed and the root shown again, so
 * every test starts from the same plan. The last two tests use panels of their own.
 */
package app.floorplan;

import static app.settings.SwingSupport.answerMessage;
import static app.settings.SwingSupport.button;
import static app.settings.SwingSupport.chooseFile;
import static app.settings.SwingSupport.field;
import static app.settings.SwingSupport.find;
import static app.settings.SwingSupport.onEdt;
import static app.settings.SwingSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import Venus.UPSnmp;
import app.settings.DeviceNode;
import app.settings.SwingSupport;
import app.settings.UpsManagerFrame;
import app.ui.UserAccount;
import snmp.UpsPoller;

/**
 * The floor plan of the main window's map tab.
 */
public class FloorPlanPanelTest {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("i18n/ManagerBundle");

    /**
     * Shared by the tests; built once in buildWindow from the window UPSnmp already holds.
     */
    private static UpsManagerFrame frame;
    private static FloorPlanPanel panel;
    /**
     * The poller in place before this class ran, put back in restorePoller so later test classes
     * see it.
     */
    private static UpsPoller oldPoller;
    private DefaultTreeModel tree;
    /**
     * Each test switches to an admin account, so the static account in force before is held here
     * and written back in restoreTree.
     */
    private UserAccount oldAccount;
    /**
     * Recreated for each test: plant is the folder on show, and ups is at first its only device.
     */
    private DeviceNode plant, ups;

    @BeforeClass
    public static void buildWindow() throws Exception {
        // the main window as UPSnmp's static initialiser builds it, then what main does after the
        // licence check, with a poller that serves nothing: a scheduled walk only marks the device
        frame = UPSnmp.mainFrame;
        UPSnmp service = SwingSupport.startAsMain();
        oldPoller = UPSnmp.mainManager;
        // A poller bound to the started service but stopped at once, so nothing walks devices by
        // itself; the popup test reads its pendingDevice field to see which device a connect
        // queued.
        UPSnmp.mainManager = new UpsPoller(service);
        UPSnmp.mainManager.stop();
        // The first FloorPlanPanel anywhere in the frame's component tree; the tests dispatch
        // events to it and paint it directly.
        panel = find(frame, FloorPlanPanel.class).get(0);
    }

    @AfterClass
    public static void restorePoller() {
        UPSnmp.mainManager = oldPoller;
    }

    @Before
    public void showPlant() throws Exception {
        oldAccount = UpsManagerFrame.account;
        frame.setListener(new UserAccount("admin", "", true));
        tree = UpsManagerFrame.getTreeModel();
        // a folder whose background image does not exist, so the plan is drawn on black
        plant = new DeviceNode("Plant", "dummy", 0, 0, null, "img/no-such-plan.gif", 0, 0, 0, 0, 0, 0, "public", "private", 0);
        // A device with an address; its two position fields below put its icon at (100,100), which
        // the pixel and mouse coordinates in the tests are based on.
        ups = new DeviceNode("Long device name", "127.0.0.1", 16101, 162, null, null, 0, 0, 0, 0, 0, 0, "pub", "priv", 10);
        ups.firstIndex = 100;
        ups.secondIndex = 100;
        plant.add(ups);
        // Inserted through the model rather than with add, so the tree's listeners are told of it;
        // index 0 puts it first under the root.
        tree.insertNodeInto(plant, (DeviceNode) tree.getRoot(), 0);
        // All Swing work goes through onEdt; the map tab is selected so the panel is the visible
        // component at the frame's 800×600 size.
        onEdt(new Runnable() {
            public void run() {
                frame.setSize(800, 600);
                frame.setVisible(true);
                find(frame, JTabbedPane.class).get(0).setSelectedComponent(panel);
                panel.showFolder(plant, tree);
            }
        });
    }

    @After
    public void restoreTree() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // Popups a test left open are hidden first, so the next test's isVisible checks
                // start from closed popups.
                panel.itemPopup.setVisible(false);
                panel.folderPopup.setVisible(false);
                find(frame, JTabbedPane.class).get(0).setSelectedIndex(0);
                frame.setVisible(false);
                // The guard skips removal when plant is already out of the tree, since
                // removeNodeFromParent on a node without a parent throws.
                if (plant.getParent() != null)
                    tree.removeNodeFromParent(plant);
                // Leaves the shared panel on the top folder, the state the next showPlant
                // replaces.
                panel.showFolder((DeviceNode) tree.getRoot(), tree);
                // the root in the path selector, the map and the table again
                frame.selectCombo(((DeviceNode) tree.getRoot()).getPathName());
            }
        });
        UpsManagerFrame.account = oldAccount;
    }

    /**
     * Builds one mouse event of the given id at (x,y) and dispatches it synchronously on the event
     * thread. A popup event uses button 3 with isPopupTrigger set, which the popup tests rely on
     * to open a popup; any other uses button 1, both with a click count of 1.
     */
    private static void mouse(final int id, final int x, final int y, final boolean popup) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                int button = popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
                panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(),
                        popup ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, popup, button));
            }
        });
    }

    private static void click(final AbstractButton item) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // doClick fires the button's action listeners on the event thread, as a real click
                // would.
                item.doClick();
            }
        });
    }

    /**
     * Paints the panel into a 400×300 RGB image, so only the plan's top-left 400×300 pixels can be
     * checked; the image is returned once onEdt has run the painting.
     */
    private static BufferedImage painted() throws Exception {
        final BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        onEdt(new Runnable() {
            public void run() {
                Graphics g = image.getGraphics();
                panel.paint(g);
                g.dispose();
            }
        });
        return image;
    }

    /** Whether the rectangle holds a pixel brighter than the level in each colour. */
    private static boolean lit(BufferedImage image, int x0, int y0, int x1, int y1, int level) {
        // Example: white (255,255,255) passes level 200, while pure red fails because its green
        // and blue are 0; level 0 therefore finds any pixel with no zero channel against the black
        // background.
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++) {
                int rgb = image.getRGB(x, y);
                if (((rgb >> 16) & 255) > level && ((rgb >> 8) & 255) > level && (rgb & 255) > level)
                    return true;
            }
        return false;
    }

    /** A device's icon is drawn with its name below it, and a drag moves it. */
    @Test
    public void iconWithNameDrawnAndDraggedByMouse() throws Exception {
        BufferedImage before = painted();
        // Level 0 finds any drawn pixel; the black background alone would leave the icon's 40×40
        // square unlit.
        assertTrue(lit(before, 100, 100, 140, 140, 0));
        // the name is wider than the icon: its white shadow reaches left of the icon
        assertTrue(lit(before, 40, 128, 100, 145, 200));

        // The press at (110,115) lands on the icon, and the drag moves it by (100,50), taking its
        // position from (100,100) to (200,150).
        mouse(MouseEvent.MOUSE_PRESSED, 110, 115, false);
        mouse(MouseEvent.MOUSE_DRAGGED, 210, 165, false);
        mouse(MouseEvent.MOUSE_RELEASED, 210, 165, false);
        assertEquals(200, ups.firstIndex);
        assertEquals(150, ups.secondIndex);
        BufferedImage after = painted();
        // After repainting, the old square is black again and the icon shows at its new place.
        assertFalse(lit(after, 100, 100, 140, 140, 0));
        assertTrue(lit(after, 200, 150, 240, 190, 0));
    }

    /** connect and view walk the device under the popup, delete removes it from the tree and the plan. */
    @Test
    public void iconPopupConnectsViewsAndDeletes() throws Exception {
        // Read before any click, so the field lookup goes to the stopped poller installed in
        // buildWindow.
        Object poller = UPSnmp.mainManager;
        // A popup press on the icon opens the item popup rather than the folder one.
        mouse(MouseEvent.MOUSE_PRESSED, 110, 110, true);
        assertTrue(panel.itemPopup.isVisible());
        click(button(panel.itemPopup, BUNDLE.getString("connect")));
        // connect queues the device's tree listener as the poller's pending device and leaves that
        // listener hidden; the same press made ups the panel's selected node.
        assertSame(ups.treeListener, field(poller, "pendingDevice"));
        assertTrue(ups.treeListener.hidden);
        assertSame(ups, panel.selectedNode);

        // view walks a fully charged device without a full walk
        ups.level = 100;
        mouse(MouseEvent.MOUSE_PRESSED, 110, 110, true);
        click(button(panel.itemPopup, BUNDLE.getString("view")));
        // view clears the hidden flag that connect set.
        assertFalse(ups.treeListener.hidden);

        mouse(MouseEvent.MOUSE_PRESSED, 110, 110, true);
        // pop5 is the delete item: afterwards ups has no parent and no icon is found where it was
        // drawn.
        click(button(panel.itemPopup, BUNDLE.getString("pop5")));
        assertNull(ups.getParent());
        assertNull(panel.iconAt(110, 110));
    }

    /** The background's popup adds a folder, stops a new device at the licence, and changes the image. */
    @Test
    public void backgroundPopupNewFolderNewDeviceAndBackground() throws Exception {
        // (300,250) is away from the icon, so the popup press opens the folder popup.
        mouse(MouseEvent.MOUSE_PRESSED, 300, 250, true);
        assertTrue(panel.folderPopup.isVisible());
        click(button(panel.folderPopup, BUNDLE.getString("newfolder")));
        // Two children: ups and the new folder, which goes in at index 0 ahead of ups.
        assertEquals(2, plant.getChildCount());
        DeviceNode created = (DeviceNode) plant.getChildAt(0);
        assertTrue(created.isDummy());
        assertEquals(BUNDLE.getString("newfolder"), created.toString());

        final AbstractButton newDevice = button(panel.folderPopup, BUNDLE.getString("new"));
        // answerMessage clicks the item, waits up to 5000 ms for the message dialog and returns
        // its text; with the licence full no device is added, so the count stays at 2.
        assertEquals(BUNDLE.getString("licensefull"), answerMessage(new Runnable() {
            public void run() {
                newDevice.doClick();
            }
        }, 5000));
        assertEquals(2, plant.getChildCount());

        final AbstractButton background = button(panel.folderPopup, BUNDLE.getString("changebackground"));
        File image = new File("img/UPSnmpblank.jpg").getAbsoluteFile();
        // chooseFile clicks the item and answers the file chooser with the given file.
        chooseFile(new Runnable() {
            public void run() {
                background.doClick();
            }
        }, image);
        // Compared as absolute files, so a relative and an absolute form of the same path match.
        assertEquals(image, new File(plant.label).getAbsoluteFile());
        // assertSame needs loadImage to return the very image object the panel now draws for that
        // path, and the panel must still show plant.
        assertSame(panel.loadImage(plant.label), panel.background);
        assertSame(plant, panel.currentFolder);
    }

    /** An active area drawn over the plan zooms into its folder on a click; "upone" goes back. */
    @Test
    public void activeAreaZoomsInAndUpOneGoesBack() throws Exception {
        final DeviceNode room = new DeviceNode("Room", "dummy", 0, 0, null, "img/UPSnmpblank.jpg", 0, 0, 0, 0, 0, 0, "public", "private", 0);
        // Index 1 puts the room after ups in plant.
        tree.insertNodeInto(room, plant, 1);

        final AbstractButton area = button(panel.folderPopup, BUNDLE.getString("activearea"));
        // invokeLater rather than onEdt: the click opens a modal input dialog, which would block
        // until answered.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                area.doClick();
            }
        });
        JOptionPane pane = null;
        // Looks for a showing dialog holding a JOptionPane, at most 100 times 50 ms apart, about 5
        // s in all.
        for (int i = 0; i < 100 && pane == null; i++) {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && !find(w, JOptionPane.class).isEmpty())
                    pane = find(w, JOptionPane.class).get(0);
            Thread.sleep(50);
        }
        final JOptionPane input = pane;
        onEdt(new Runnable() {
            public void run() {
                // The room becomes the chosen value and OK closes the pane, which puts the panel
                // into area mode.
                input.setInputValue(room);
                input.setValue(JOptionPane.OK_OPTION);
            }
        });
        waitFor(() -> panel.areaMode, 5000);

        // Drawn from (250,260) to (150,160), right to left and bottom to top; the stored rectangle
        // is normalised, with (150,160) as its first corner and (250,260) as its second, and
        // drawing it does not leave the folder.
        mouse(MouseEvent.MOUSE_PRESSED, 250, 260, false);
        mouse(MouseEvent.MOUSE_DRAGGED, 200, 200, false);
        mouse(MouseEvent.MOUSE_RELEASED, 150, 160, false);
        assertEquals(150, room.thirdIndex);
        assertEquals(160, room.fourthIndex);
        assertEquals(250, room.fifthIndex);
        assertEquals(260, room.sixthIndex);
        assertSame(plant, panel.currentFolder);

        // A click at (200,200) inside the new area zooms into the room; the waits cover the zoom
        // running on and the tree selection following the folder.
        mouse(MouseEvent.MOUSE_PRESSED, 200, 200, false);
        mouse(MouseEvent.MOUSE_RELEASED, 200, 200, false);
        waitFor(() -> panel.currentFolder == room, 5000);
        waitFor(() -> frame.tree.getSelectionPath() != null && frame.tree.getSelectionPath().getLastPathComponent() == room, 5000);

        // upone goes back to plant, the room's parent, and the tree selection follows again.
        click(button(panel.folderPopup, BUNDLE.getString("upone")));
        waitFor(() -> panel.currentFolder == plant, 5000);
        waitFor(() -> frame.tree.getSelectionPath().getLastPathComponent() == plant, 5000);
    }

    /** A click while a zoom runs starts no second one; the zoom ends on the event thread. */
    @Test
    public void clickDuringZoomKeepsItsTarget() throws Exception {
        DeviceNode room = new DeviceNode("Room", "dummy", 0, 0, null, "img/UPSnmpblank.jpg", 0, 0, 0, 0, 0, 0, "public", "private", 0);
        DeviceNode store = new DeviceNode("Store", "dummy", 0, 0, null, "img/UPSnmpblank.jpg", 0, 0, 0, 0, 0, 0, "public", "private", 0);
        // The room covers (150,160)–(250,260) as in the previous test and the store covers
        // (300,50)–(380,120); (20,20) lies outside both.
        room.thirdIndex = 150;
        room.fourthIndex = 160;
        room.fifthIndex = 250;
        room.sixthIndex = 260;
        store.thirdIndex = 300;
        store.fourthIndex = 50;
        store.fifthIndex = 380;
        store.sixthIndex = 120;
        tree.insertNodeInto(room, plant, 1);
        tree.insertNodeInto(store, plant, 2);
        // A one-element array so the lambda can set it; the listener records whether any selection
        // event during the zoom arrives off the event thread.
        final boolean[] offEdt = { false };
        TreeSelectionListener watcher = e -> offEdt[0] |= !SwingUtilities.isEventDispatchThread();
        frame.tree.addTreeSelectionListener(watcher);
        try {
            // The first click at (200,200) starts the zoom into the room.
            mouse(MouseEvent.MOUSE_PRESSED, 200, 200, false);
            mouse(MouseEvent.MOUSE_RELEASED, 200, 200, false);
            // outside any area, while the zoom into the room runs
            mouse(MouseEvent.MOUSE_PRESSED, 20, 20, false);
            mouse(MouseEvent.MOUSE_RELEASED, 20, 20, false);
            // The tree ends on the room, so the second click neither started a zoom of its own nor
            // changed the target.
            waitFor(() -> frame.tree.getSelectionPath() != null && frame.tree.getSelectionPath().getLastPathComponent() == room, 5000);
            assertSame(room, panel.currentFolder);
            assertFalse(offEdt[0]);
        } finally {
            // Removed even on failure, since frame.tree is shared with later tests.
            frame.tree.removeTreeSelectionListener(watcher);
        }
    }

    /** A device added with the top folder, not a dummy, or no folder current goes into the top folder. */
    @Test
    public void addNodeAtTheTopOrWithNoFolder() {
        // A top folder with an address, so not a dummy; the fresh panel has no folder shown, only
        // a tree model set directly.
        DeviceNode root = new DeviceNode("Site", "127.0.0.1", 16101, 162, null, null, 0, 0, 0, 0, 0, 0, "pub", "priv", 10);
        FloorPlanPanel fresh = new FloorPlanPanel();
        fresh.treeModel = new DefaultTreeModel(root);
        DeviceNode first = new DeviceNode("First", "127.0.0.1", 16102, 162, null, null, 0, 0, 0, 0, 0, 0, "pub", "priv", 10);
        // With no current folder, addNode puts the device under the root and makes the root
        // current.
        fresh.addNode(first);
        assertSame(root, first.getParent());
        assertSame(root, fresh.currentFolder);
        DeviceNode second = new DeviceNode("Second", "127.0.0.1", 16103, 162, null, null, 0, 0, 0, 0, 0, 0, "pub", "priv", 10);
        // The root is now current but not a dummy, and the device still goes under it.
        fresh.addNode(second);
        assertSame(root, second.getParent());
    }

    /** "upone" on the top folder stays there. */
    @Test
    public void upOneOnRootStays() {
        // A panel of its own, outside the window, showing the shared tree's root.
        DefaultTreeModel tree = UpsManagerFrame.getTreeModel();
        FloorPlanPanel panel = new FloorPlanPanel();
        panel.showFolder((DeviceNode) tree.getRoot(), tree);
        // Called directly with a null event, with no button or popup involved.
        new UpOneListener(panel).actionPerformed(null);
        assertSame(tree.getRoot(), panel.currentFolder);
    }
}
