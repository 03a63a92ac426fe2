/*
 * Applet client for a UPS network served over RMI. It looks up the server object on the host it
 * was loaded from, asks the user to log in against accounts the server returns, and then fetches
 * the device tree every ten seconds. Each fetch installs the tree in the tree view and rebuilds
 * the device table from the tree's leaves. Clicking a tree branch narrows the table to that
 * branch, and clicking a table row selects the row's node in the tree and, for admins, tells the
 * server which device was chosen. As a MonitorContext it forwards readings to the info, meter and
 * alarm panels, and many of its callbacks do nothing. start and stop share the running flag that
 * ends polling.
 */
package Venus;

import app.pdu.ConfigStore;

import app.settings.DeviceNode;
import app.settings.UpsTableModel;
import app.settings.MonitorContext;
import app.settings.StatusTreeRenderer;
import app.settings.TrapDialog;

import app.config.ThemedFrame;

import app.floorplan.AlarmPanel;
import app.floorplan.ColorCellRenderer;
import app.floorplan.PowerStatusPanel;
import app.floorplan.TextCellRenderer;
import app.floorplan.UpsPanel;
import app.floorplan.UpsStatusPanel;

import app.ui.LoginAuthenticator;
import app.ui.UserAccount;
import app.ui.UserManagerDialog;

import snmp.ManagedObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXLoginPane;
import org.jdesktop.swingx.auth.LoginService;

public class PowerNETApplet extends JApplet implements MonitorContext {

    /**
     * Server stub, assigned in start; it stays null if the lookup fails.
     */
    RemoteInterface remote = null;
    private TrapDialog messenger;
    private JTabbedPane tabs;
    private UpsStatusPanel infoPanel;    
    private UpsPanel meter;
    private AlarmPanel alarmPanel;
    JTree tree;
    UpsTableModel tableModel;
    private JTable table;
    /**
     * Logged-in account, assigned only through setListener. The login thread checks it after the
     * login frame closes, and the table click reads admin, name and password from it.
     */
    UserAccount user;
    /**
     * Loop condition for polling. stop clears it, and the loop ends at its next check after the
     * current sleep.
     */
    private boolean running = true;
    /**
     * Last input voltage for each of three phases, so an update to one phase can resend all three.
     */
    private int[] values = new int[3];

    @Override
    public void init() {
        try {
            // If the system look and feel cannot be set, the default one stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
        DeviceNode.loadIcons();
        // controls
        table = new JTable(tableModel);
        table.getTableHeader().setReorderingAllowed(true);
        table.getTableHeader().setResizingAllowed(true);
        table.setRowHeight(40);
        table.addMouseListener(new MouseAdapter() {

            @Override
            public final void mouseReleased(final MouseEvent event) {
                // Finds the clicked row's device node in the current table model, then selects
                // that node's path in the tree.
                DeviceNode selectedNode = PowerNETApplet.this.tableModel.getRow(PowerNETApplet.this.table.getSelectedRow());
                PowerNETApplet.this.tree.getSelectionModel().setSelectionPath(selectedNode.getTreePath());
                // Non-admins get an error message and the server is not told, but the node's data
                // is still written to the panels below.
                if (!PowerNETApplet.this.user.admin) {
                    JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard",
                            JOptionPane.ERROR_MESSAGE);
                } else {
                    try {
                        // Nodes of type 5 are not sent to the server. For other nodes the index
                        // sent is the node's position in a preorder walk from the root: with root,
                        // group A, A's device a1 and group B, a1 is index 2.
                        if (selectedNode.nodeType != 5) {
                            PowerNETApplet.this.remote.select(PowerNETApplet.this.user.name, PowerNETApplet.this.user.password, Collections.list(((DeviceNode) PowerNETApplet.this.tree.getModel().getRoot()).preorderEnumeration()).indexOf(selectedNode));
                        }
                    } catch (RemoteException re) {
                        re.printStackTrace();
                    }
                }
                // Runs for every click, admin or not, and fills the panels through this
                // MonitorContext.
                selectedNode.writeTo(PowerNETApplet.this, true);
            }

        });
        // model
        tree = new JTree(new DeviceNode("Network:", "dummy", 0, 0, null, null, 0, 0, 0, 0, 0, 0, "", "", 1));
        // devices pane
        JScrollPane deviceScrollPane = new JScrollPane();
        deviceScrollPane.getViewport().add(table, null);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setDefaultRenderer(Color.class, new ColorCellRenderer());
        table.setDefaultRenderer(String.class, new TextCellRenderer());
        deviceScrollPane.getViewport().add(table, null);
        messenger = new TrapDialog("PowerNETGuard Messenger", false);
        // treeview pane
        JScrollPane treeScrollPane = new JScrollPane();
        treeScrollPane.getViewport().add(tree, null);
        tabs = new JTabbedPane();
        infoPanel = new UpsStatusPanel();
        meter = new UpsPanel(4, 0, new PowerStatusPanel());
        alarmPanel = new AlarmPanel();
        JPanel infoContainer = new JPanel();
        infoContainer.add(infoPanel);
        // The device table must be tab 0, because both the tree click and the polling loop retitle
        // tab 0.
        tabs.add(deviceScrollPane, ResourceBundle.getBundle("i18n/ManagerBundle").getString("Ups"));
        tabs.add(infoContainer, new ImageIcon(getClass().getResource("/img/" + ThemedFrame.iconTheme + "/info.png")));
        JPanel meterContainer = new JPanel();
        meterContainer.add(meter);
        tabs.add(meterContainer, new ImageIcon(getClass().getResource("/img/standard.png")));
        tabs.add(alarmPanel, new ImageIcon(getClass().getResource("/img/alarms.png")));
        this.add(treeScrollPane, BorderLayout.WEST);
        this.add(tabs, BorderLayout.CENTER);
        setSize(new Dimension(800, 632));
        // listeners
        tree.addMouseListener(new MouseAdapter() {

            @Override
            public final void mousePressed(final MouseEvent event) {
                // Row is -1 when the press is not on a node, and then nothing changes.
                int row = PowerNETApplet.this.tree.getRowForLocation(event.getX(), event.getY());
                TreePath path = PowerNETApplet.this.tree.getPathForLocation(event.getX(), event.getY());
                if (row != -1) {
                    DeviceNode node = (DeviceNode) path.getLastPathComponent();
                    // non-leaf node pressed?
                    if (node.getChildCount() != 0) {
                        // getNextLeaf keeps going past the pressed node's subtree to the end of
                        // the tree, so isNodeDescendant keeps only this branch's leaves, and dummy
                        // leaves are dropped.
                        Vector<DeviceNode> leaves = new Vector<DeviceNode>();
                        DeviceNode leaf = (DeviceNode) node.getFirstLeaf();
                        // enumerate all children leaves
                        while (leaf != null) {
                            if (node.isNodeDescendant(leaf) && !leaf.isDummy()) {
                                leaves.add(leaf);
                            }
                            leaf = (DeviceNode) leaf.getNextLeaf();
                        }
                        PowerNETApplet.this.tableModel = new UpsTableModel(leaves, PowerNETApplet.this);
                        // Setting a new model rebuilds the table's columns, so the preferred
                        // widths must be set after it. The model must have at least five columns.
                        PowerNETApplet.this.table.setModel(PowerNETApplet.this.tableModel);
                        PowerNETApplet.this.table.getColumnModel().getColumn(0).setPreferredWidth(80);
                        PowerNETApplet.this.table.getColumnModel().getColumn(1).setPreferredWidth(10);
                        PowerNETApplet.this.table.getColumnModel().getColumn(2).setPreferredWidth(10);
                        PowerNETApplet.this.table.getColumnModel().getColumn(3).setPreferredWidth(100);
                        PowerNETApplet.this.table.getColumnModel().getColumn(4).setPreferredWidth(10);
                        PowerNETApplet.this.tabs.setTitleAt(0, "UPS @ " + node.toString());
                    } else {
                        // leaf node pressed
                        PowerNETApplet.this.tabs.setTitleAt(0, "UPS " + node.toString());
                        // A pressed leaf gets the one-argument table model instead of a list of
                        // leaves.
                        PowerNETApplet.this.tableModel = new UpsTableModel(PowerNETApplet.this);
                        PowerNETApplet.this.table.setModel(PowerNETApplet.this.tableModel);
                    }
                    // Writes the pressed node's data, branch or leaf, into the panels.
                    if (path != null) {
                        // write data for selected node
                        node.writeTo(PowerNETApplet.this, true);
                    }
                }
            }

        });
    }

    @Override
    public void start() {
        // set again on each start, as stop clears it
        running = true;
        try {
            // RMI name of the form //host/PowerNETGuard, using the applet's code base host. If the
            // lookup fails the error is printed and the login thread still starts.
            remote = (RemoteInterface) Naming.lookup("//" + getCodeBase().getHost() + "/PowerNETGuard");
        } catch (Exception e) {
            System.out.println("PowerNETApplet exception: " + e.getMessage());
            e.printStackTrace();
        }
        // Login and polling run on their own thread, because the loop waits for the login frame
        // and then sleeps between fetches.
        Thread r = new Thread(new Runnable() {

            public final void run() {
                try {
                    // the service hands out an account only for its name and password
                    LoginService service = new LoginService() {

                        public final boolean authenticate(String name, char[] password, String server) throws Exception {
                            // Asks the server for the accounts that match the typed name and
                            // password; LoginAuthenticator decides the result from that list.
                            Vector<UserAccount> users = PowerNETApplet.this.remote.getLoginUsers(name, password);
                            return new LoginAuthenticator(users, PowerNETApplet.this).authenticate(name, password, server);
                        }

                    };
                    JXLoginPane.JXLoginFrame frame = JXLoginPane.showLoginFrame(service);
                    JXLoginPane panel = frame.getPanel();
                    panel.setMessage("Welcome to PowerNETGuard");
                    // Nothing typed is saved between sessions, and the name field starts with the
                    // default admin's name.
                    panel.setSaveMode(JXLoginPane.SaveMode.NONE);
                    panel.setUserName(UserManagerDialog.defaultAdmin.name);
                    frame.setIconImage(Toolkit.getDefaultToolkit().getImage(UPSnmp.class.getResource("/img/UPSnmp.gif")));
                    frame.setTitle("PowerNETGuard 3.5");
                    frame.setVisible(true);
                    try {
                        // Waits, checking every 100 ms, until the login frame is no longer
                        // visible.
                        while (frame.isVisible()) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    // If no account was set through setListener while the frame was open, the
                    // program exits with status 0.
                    if (PowerNETApplet.this.user == null) {
                        System.exit(0);
                    }
                    while (PowerNETApplet.this.running) {
                        System.out.println("xxx");
                        // Fetched over RMI on this thread. An exception here leaves the loop and
                        // is printed below, which ends polling.
                        final DefaultTreeModel model = PowerNETApplet.this.remote.getTreeModel();
                        // the tree and the table change on the event thread, as the clicks on them do
                        SwingUtilities.invokeAndWait(new Runnable() {

                            public final void run() {
                                // Each fetch replaces both the tree model and the table model, so
                                // the table shows the whole network again even if a branch was
                                // clicked in between.
                                PowerNETApplet.this.tree.setModel(model);
                                DeviceNode rootnode = (DeviceNode) model.getRoot();
                                // non leaf?
                                if (rootnode.getChildCount() != 0) {
                                    Vector<DeviceNode> leaves = new Vector<DeviceNode>();
                                    DeviceNode leaf = (DeviceNode) rootnode.getFirstLeaf();
                                    // enumerate all children leaves
                                    while (leaf != null) {
                                        if (rootnode.isNodeDescendant(leaf) && !leaf.isDummy()) {
                                            leaves.add(leaf);
                                        }
                                        leaf = (DeviceNode) leaf.getNextLeaf();
                                    }
                                    PowerNETApplet.this.tableModel = new UpsTableModel(leaves, PowerNETApplet.this);
                                    PowerNETApplet.this.table.setModel(PowerNETApplet.this.tableModel);
                                    PowerNETApplet.this.table.getColumnModel().getColumn(0).setPreferredWidth(80);
                                    PowerNETApplet.this.table.getColumnModel().getColumn(1).setPreferredWidth(10);
                                    PowerNETApplet.this.table.getColumnModel().getColumn(2).setPreferredWidth(10);
                                    PowerNETApplet.this.table.getColumnModel().getColumn(3).setPreferredWidth(100);
                                    PowerNETApplet.this.table.getColumnModel().getColumn(4).setPreferredWidth(10);
                                    PowerNETApplet.this.tabs.setTitleAt(0, "UPS @ " + rootnode.toString());
                                } else {
                                    PowerNETApplet.this.tabs.setTitleAt(0, "UPS " + rootnode.toString());
                                    PowerNETApplet.this.tableModel = new UpsTableModel(PowerNETApplet.this);
                                    PowerNETApplet.this.table.setModel(PowerNETApplet.this.tableModel);
                                }
                                // The status renderer is installed on the first fetch and kept
                                // after that.
                                if (!(PowerNETApplet.this.tree.getCellRenderer() instanceof StatusTreeRenderer)) {
                                    PowerNETApplet.this.tree.setCellRenderer(new StatusTreeRenderer());
                                }
                            }

                        });
                        try {
                            // Ten seconds between fetches; an interrupt only shortens the wait.
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (Exception e) {
                    System.out.println("PowerNETApplet exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }

        });
        r.start();
    }

    @Override
    public void stop() {
        // Only signals the polling thread without interrupting it, so the thread finishes its
        // current wait first.
        running = false;
    }

    /**
     * Stores the account that the login check and the table click rely on.
     */
    public final void setListener(UserAccount u) {
        user = u;
    }

    public final void setLoadPercent(int phase1, int phase2, int phase3) {
        meter.setLoadPercent(phase1, phase2, phase3);
    }

    public final void setBatteryStatus(int status) {
        infoPanel.setBatteryStatus(status);
    }

    public final void setInputPower(int x) {
        meter.setInputPower(x);
    }

    public final void setOutletOffState(int outlet, int value) {
    }

    public final void setSlotLabel(int unitIndex, String label) {
    }

    public final void setOutletCurrent(int outlet, int tenthsOfAmpere) {
    }

    /**
     * Zero is passed on as 0, and any other raw value is divided by ten, so 545 is shown as 54.5.
     * Input current and the three frequencies use the same scaling.
     */
    public final void setBatteryVoltage(float v) {
        if (v == 0) {
            meter.setBatteryVoltage(0);
        } else {
            meter.setBatteryVoltage(v / 10);
        }
    }

    public final void setInputCurrent(float s) {
        if (s == 0) {
            meter.setInputCurrent(0);
        } else {
            meter.setInputCurrent(s / 10);
        }
    }

    public final void setOutputFrequency(float r) {
        if (r == 0) {
            meter.setOutputFrequency(0);
        } else {
            meter.setOutputFrequency(r / 10);
        }
    }

    public final void setAutonomy(int minutes) {
        meter.setAutonomy(minutes);
    }

    public final void setBatteryLevel(int level) {
        meter.setBatteryLevel(level);
    }

    public final void setSecondsOnBattery(int seconds) {
    }

    public final void setOutputVA(int va) {
        meter.setOutputVA(va);
    }

    public final void setOutputPower(int watts) {
        meter.setOutputW(watts);
    }

    public final void setBypassFrequency(float g) {
        if (g == 0) {
            meter.setBypassFrequency(0);
        } else {
            meter.setBypassFrequency(g / 10);
        }
    }

    public final void setBypassVoltage(int phase1, int phase2, int phase3) {
        meter.setBypassVoltage(phase1, phase2, phase3);
    }

    public final void setOutputVoltage(int phase1, int phase2, int phase3) {
        meter.setOutputVoltage(phase1, phase2, phase3);
    }

    public final void setBatteryTemperature(int value) {
        meter.setBatteryTemperature(value);
    }

    public final void setBatteryCurrent(float v) {
    }

    public final void setInputFrequency(float v) {
        if (v == 0) {
            meter.setInputFrequency(0);
        } else {
            meter.setInputFrequency(v / 10);
        }
    }

    public final void setShutdownType(int type) {
    }

    public final void setShutdownAfterDelay(int seconds) {
    }

    public final void setStartupAfterDelay(int seconds) {
    }

    public final void setRebootWithDuration(int seconds) {
    }

    public final void setAutoRestart(int autoRestart) {
    }

    public final void setUpsName(String name) {
        infoPanel.setUpsName(name);
    }

    public final void setAttachedDevices(String devices) {
        infoPanel.setAttachedDevices(devices);
    }

    /**
     * getCurrentDevice, getSelectedDevice, getDevicesAt and getDevicesFor all return null here.
     */
    public final DeviceNode getCurrentDevice() {
        return null;
    }

    public final DeviceNode getSelectedDevice() {
        return null;
    }

    public final Vector<DeviceNode> getDevicesAt(InetAddress host, int port) {
        return null;
    }

    public final Vector<DeviceNode> getDevicesFor(InetAddress host) {
        return null;
    }

    public final void startPolling() {
        // Only repaints the applet; updates come from the fetch loop started in start.
        repaint();
    }

    public final void stopPolling() {
    }

    public final void setUnitState(int state) {
    }

    public final void clearDevices() {
    }

    public final void addDevice(DeviceNode node) {
    }

    public final void setManufacturer(String manufacturer) {
        infoPanel.setManufacturer(manufacturer);
    }

    public final void setModel(String model) {
        infoPanel.setModel(model);
    }

    public final void setFirmware(String firmware) {
        infoPanel.setFirmware(firmware);
    }

    public final void setOutletOnState(int outlet, int value) {
    }

    public final void setAgentSoftware(String agent) {
        infoPanel.setAgentSoftware(agent);
    }

    public final void trapOnBattery(String agent, Number minutesRemaining, Number secondsOnBattery) {
    }

    /**
     * The array needs at least nine entries. Entry 2 drives the on-battery indicator and entry 8
     * the overload indicator, and the whole array also goes to the info, alarm and meter panels.
     */
    public final void setAlarms(boolean[] line) {
        infoPanel.setAlarms(line);
        infoPanel.setPowerOnBattery(line[2]);
        infoPanel.setLoadOverload(line[8]);
        alarmPanel.setAlarmStates(line);
        meter.setStatusFlags(line);
    }

    public final boolean clearAlarm(boolean[] flags, int slot) {
        return false;
    }

    public final void setPhases(int phases) {
        meter.setPhases(phases);
    }

    public final void trapAlarmEntryRemoved(String host) {
    }

    public final void trapAlarmEntryAdded(String s) {
        // A messenger entry holds three columns: the trap source, the current time as text, and a
        // localized message that names the source.
        String message = ResourceBundle.getBundle("i18n/ManagerBundle").getString("receivedtrap") + " " + s + ":\n" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("alarmadded");
        Vector<String> entry = new Vector<String>();
        entry.add(s);
        entry.add(new Date().toString());
        entry.add(message);
        messenger.addEntry(entry);
    }

    public final void setLineVoltage(int value, int line, boolean plot) {
    }

    public final void setOutletLoad(int value, int outlet) {
    }

    public final ManagedObject getActiveDevice() {
        return null;
    }

    public final ConfigStore getTrapInfo() {
        return null;
    }

    public final void setUnitDescription(String description) {
    }

    public final void refreshView() {
        repaint();
    }

    public final boolean isRunning() {
        return false;
    }

    public final boolean raiseAlarm(int slot) {
        return false;
    }

    public final void logMessage(String message) {
    }

    public final void setInputVoltage(int value, int phase) {
        // phase must be 0, 1 or 2, or the array index throws. With cached values 228, 0, 0, a call
        // with 231 for phase 1 sends 228, 231, 0 to the meter.
        values[phase] = value;
        meter.setInputVoltage(values[0], values[1], values[2]);
    }
}
