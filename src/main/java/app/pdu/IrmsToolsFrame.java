/*
 * Main window of a desktop tool that watches and switches up to eight power units, either all over
 * one serial port or each over SNMP. The constructor builds the menus and one internal frame per
 * ConfigStore. It then calls loadConfig, which reads the XML settings file and starts one
 * background thread that polls the units and repaints. Which of connection or busManager is
 * non-null records the mode, and onStateChanged, switchOutlet and the Commands menu choose their
 * path from it. stop ends the poll thread and both links, clears the unit labels and runs
 * loadConfig again, so the file is read afresh.
 */
package app.pdu;

import app.config.Platform;
import app.layout.SplashWindow;
import app.layout.WindowUtils;
import app.settings.DeviceNode;

import com.galberio.nsio.PortOpenException;
import com.galberio.nsio.IrmsSerialProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import snmp.ManagedObject;
import snmp.SnmpErrorException;
import snmp.UpsPoller;

public final class IrmsToolsFrame extends JFrame {
    /**
     * Set only in serial mode and null in SNMP mode; the control paths test it to choose between
     * serial commands and SNMP calls.
     */
    IrmsSerialProtocol connection;
    /**
     * Created on the first showUnitStatus call and reused by every later one.
     */
    private SocketPanel statusPanel;
    private static String version = "1.5.1";
    /**
     * Set only in SNMP mode by loadConfig, and stopped and cleared by stop.
     */
    private UpsPoller busManager;
    /**
     * Per-unit settings indexed 0..7 and filled by loadConfig in the file's order; an SNMP unit is
     * labelled and polled only when enabled holds true at the same index.
     */
    private String[] addresses = new String[8];
    private String[] descriptions = new String[8];
    private boolean[] enabled = new boolean[8];
    private int snmpPort;
    /**
     * Seconds from the file times 1000, e.g. "5" becomes 5000; the SNMP thread waits this long
     * after each enabled unit and once more after each pass.
     */
    private int pollIntervalMs;
    /**
     * Loop condition of the SNMP poll thread, checked after each full pass; running plays the same
     * part for the serial thread.
     */
    private boolean pollingActive = true;
    private Thread pollThread;
    private boolean running = true;
    static String snmpReadCommunity = "public";
    static String snmpWriteCommunity = "private";
    /**
     * Holds the password entered at the prompt in onStateChanged for 60 s, then goes back to null;
     * the SNMP outlet calls pass it along.
     */
    static String securePassword = null;
    /**
     * One store per unit, made in the constructor and shared by the internal frames, the poll
     * threads and the control methods.
     */
    public ConfigStore[] units = new ConfigStore[8];
    public static boolean started = false;

    private IrmsToolsFrame() {
        super("IRMSTools " + version);
        // Set before any window is shown, so on macOS the menu bar can appear in the screen menu
        // bar.
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        Locale.setDefault(Locale.UK);
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // Falls back to the cross-platform look and feel; if that also fails, Swing's default
            // stays in place.
            try {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception e2) {
            }
        }
        ActionListener exitListener = new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                IrmsToolsFrame.this.setVisible(false);
                System.exit(0);
            }
        };
        ActionListener setupListener = new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                new ConnectionDialog(IrmsToolsFrame.this).setVisible(true);
            }
        };
        JMenu fileMenu = new JMenu("File");
        JMenu helpMenu = new JMenu("Help");
        JMenuItem setupItem = new JMenuItem("Setup");
        JMenuItem exitItem = new JMenuItem("Exit");
        setupItem.addActionListener(setupListener);
        exitItem.addActionListener(exitListener);
        fileMenu.add(setupItem);
        fileMenu.addSeparator();
        fileMenu.add(exitItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        JMenu commandsMenu = new JMenu("Commands");
        JMenu shutdownMenu = new JMenu("Shutdown and restore");
        for (int i = 0; i < 8; i++) {
            JMenuItem irmsItem = new JMenuItem("IRMS " + i);
            // Copied to a final local so that each listener opens the dialog for its own unit
            // index.
            final int unit = i;
            irmsItem.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent event) {
                    ShutdownRestoreDialog dialog = new ShutdownRestoreDialog(IrmsToolsFrame.this, "IRMSTools", true, unit);
                    WindowUtils.centerWindow(dialog, 400, 290);
                    dialog.setVisible(true);
                }
            });
            shutdownMenu.add(irmsItem);
        }
        commandsMenu.add(shutdownMenu);
        JMenuItem allOnAItem = new JMenuItem("Turn all on A");
        allOnAItem.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                // These three commands are sent only over a serial link; in SNMP mode connection
                // is null and they do nothing, and any send error is dropped.
                if (IrmsToolsFrame.this.connection != null) {
                    try {
                        IrmsToolsFrame.this.connection.sendSync(IrmsToolsFrame.this.connection.buildControlCommand(0, (byte) 0, (byte) 0));
                    } catch (Exception ex) {
                    }
                }
            }
        });
        commandsMenu.add(allOnAItem);
        JMenuItem allOnBItem = new JMenuItem("Turn all on B");
        allOnBItem.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                if (IrmsToolsFrame.this.connection != null) {
                    try {
                        IrmsToolsFrame.this.connection.sendSync(IrmsToolsFrame.this.connection.buildControlCommand(0, (byte) 0, (byte) -1));
                    } catch (Exception ex) {
                    }
                }
            }
        });
        commandsMenu.add(allOnBItem);
        JMenuItem allOffItem = new JMenuItem("Turn all off");
        allOffItem.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                if (IrmsToolsFrame.this.connection != null) {
                    try {
                        IrmsToolsFrame.this.connection.sendSync(IrmsToolsFrame.this.connection.buildControlCommand(0, (byte) -1, (byte) 0));
                    } catch (Exception ex) {
                    }
                }
            }
        });
        commandsMenu.add(allOffItem);
        menuBar.add(commandsMenu);
        JMenuItem aboutItem = new JMenuItem("About");
        aboutItem.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                new SplashWindow(IrmsToolsFrame.this, getClass().getResource("/img/splashirmstools.png"), 400, 256);
            }
        });
        helpMenu.add(aboutItem);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);
        addWindowListener(new WindowAdapter() {
            @Override
            public final void windowClosing(WindowEvent event) {
                IrmsToolsFrame.this.setVisible(false);
                System.exit(0);
            }
        });
        JDesktopPane desktop = new JDesktopPane();
        this.units[0] = new ConfigStore(0);
        this.units[1] = new ConfigStore(1);
        this.units[2] = new ConfigStore(2);
        this.units[3] = new ConfigStore(3);
        this.units[4] = new ConfigStore(4);
        this.units[5] = new ConfigStore(5);
        this.units[6] = new ConfigStore(6);
        this.units[7] = new ConfigStore(7);
        for (int i2 = this.units.length - 1; i2 > -1; i2--) {
            PanelFrame frame = new PanelFrame(this.units[i2]);
            // Frames cascade 25 px apart at 660 × 130 each; for example unit 3 sits at (75, 75).
            frame.setBounds(i2 * 25, i2 * 25, 660, 130);
            frame.setVisible(true);
            frame.setIconifiable(true);
            desktop.add(frame);
        }
        setContentPane(desktop);
        // Polling starts here at the end of construction, before main makes the frame visible.
        loadConfig();
        repaint();
    }

    final void stop() {
        // Both flags are cleared first so the poll thread leaves its loop. The wait can last a
        // whole pass, since the serial thread checks running only after all eight units and the
        // SNMP thread only after its sleeps. With 3 enabled units at 5000 ms that comes to about
        // 20 s.
        this.running = false;
        this.pollingActive = false;

        // Checked every 20 ms, since the poll thread is never interrupted and must end on its own.
        while (this.pollThread != null && this.pollThread.isAlive()) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
        }
        System.out.println("Thread morto.");
        if (this.connection != null) {
            this.connection.stop();
            this.connection = null;
        }
        if (this.busManager != null) {
            // The poller gets setPolling(true, 0) before it is stopped, whereas loadConfig sets
            // (false, 3) when it creates one.
            this.busManager.setPolling(true, 0);
            this.busManager.stop();
            this.busManager = null;
        }
        ConfigStore[] unitConfigs = this.units;
        int length = unitConfigs.length;
        // Labels and dirty flags are cleared so that units not labelled by the next load show no
        // name from the old settings.
        for (int i = 0; i < length; i++) {
            ConfigStore unitConfig = unitConfigs[i];
            unitConfig.setLabel(null);
            unitConfig.dirty = false;
        }
        // Both flags must be true again before loadConfig, because the new poll thread uses them
        // as its loop condition. Otherwise the serial thread would not loop at all, and the SNMP
        // thread would stop after one pass.
        this.running = true;
        this.pollingActive = true;
        loadConfig();
    }

    private void loadConfig() {
        try {
            boolean isSerial = false;
            // Values are read in a fixed order, each cast to the type the next step expects. The
            // order is the mode flag, serial port, SNMP port and interval as strings, read and
            // write communities, eight addresses, eight descriptions, eight enabled flags and the
            // int array of thresholds. A missing or mistyped value throws and ends the load there,
            // and the fields read so far keep their new values.
            XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream("ConfigIRMS.xml")));
            if (((Boolean) decoder.readObject()).booleanValue()) {
                isSerial = true;
            }
            String serialPort = (String) decoder.readObject();
            this.snmpPort = Integer.parseInt((String) decoder.readObject());
            this.pollIntervalMs = Integer.parseInt((String) decoder.readObject()) * 1000;
            snmpReadCommunity = (String) decoder.readObject();
            snmpWriteCommunity = (String) decoder.readObject();
            this.addresses[0] = (String) decoder.readObject();
            this.addresses[1] = (String) decoder.readObject();
            this.addresses[2] = (String) decoder.readObject();
            this.addresses[3] = (String) decoder.readObject();
            this.addresses[4] = (String) decoder.readObject();
            this.addresses[5] = (String) decoder.readObject();
            this.addresses[6] = (String) decoder.readObject();
            this.addresses[7] = (String) decoder.readObject();
            this.descriptions[0] = (String) decoder.readObject();
            this.descriptions[1] = (String) decoder.readObject();
            this.descriptions[2] = (String) decoder.readObject();
            this.descriptions[3] = (String) decoder.readObject();
            this.descriptions[4] = (String) decoder.readObject();
            this.descriptions[5] = (String) decoder.readObject();
            this.descriptions[6] = (String) decoder.readObject();
            this.descriptions[7] = (String) decoder.readObject();
            this.enabled[0] = ((Boolean) decoder.readObject()).booleanValue();
            this.enabled[1] = ((Boolean) decoder.readObject()).booleanValue();
            this.enabled[2] = ((Boolean) decoder.readObject()).booleanValue();
            this.enabled[3] = ((Boolean) decoder.readObject()).booleanValue();
            this.enabled[4] = ((Boolean) decoder.readObject()).booleanValue();
            this.enabled[5] = ((Boolean) decoder.readObject()).booleanValue();
            this.enabled[6] = ((Boolean) decoder.readObject()).booleanValue();
            this.enabled[7] = ((Boolean) decoder.readObject()).booleanValue();
            // The array needs at least eight entries, since the loop below reads indexes 0..7.
            ConfigStore.ampereThresholds = (int[]) decoder.readObject();
            for (int i = 0; i < 8; i++) {
                System.out.println("Soglia ampere " + i + " " + ConfigStore.ampereThresholds[i] + "A");
                // Each unit loads its own data only after the shared thresholds have been
                // replaced.
                this.units[i].load();
            }

            if (isSerial) {
                // Serial link: every unit is polled in turn over the same port
                for (int i2 = 0; i2 < this.units.length; i2++) {
                    // In serial mode every unit gets a label, enabled or not, built from its
                    // description and the shared port name.
                    this.units[i2].setLabel(this.descriptions[i2] + " - " + serialPort);
                }
                try {
                    // The last argument is 1 on Windows CE, 2 on Windows 98 and 0 elsewhere.
                    this.connection = new IrmsSerialProtocol(serialPort, System.out, this, Platform.isWindowsCe() ? 1 : System.getProperty("os.name").equals("Windows 98") ? 2 : 0);
                    this.connection.start();
                    this.pollThread = new Thread(new Runnable() {
                        public final void run() {
                            // All units are marked inactive before the first pass.
                            for (ConfigStore unitConfig : IrmsToolsFrame.this.units) {
                                unitConfig.setActive(false);
                            }
                            while (IrmsToolsFrame.this.running) {
                                // One pass visits units 0..7 with a repaint before and after each
                                // poll and 50 ms between units, so a pass lasts at least 400 ms.
                                for (int i = 0; i < 8; i++) {
                                    IrmsToolsFrame.this.repaint();
                                    IrmsToolsFrame.this.connection.pollUnit(i);
                                    IrmsToolsFrame.this.repaint();
                                    try {
                                        Thread.sleep(50L);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                    this.pollThread.start();
                } catch (PortOpenException e) {
                    // If the port cannot be opened, no poll thread starts and the exception text
                    // is shown in an error dialog.
                    JOptionPane.showMessageDialog(this, e.getMessage(), "IRMSTools", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                // SNMP: only the enabled units are polled, one at a time
                for (int i3 = 0; i3 < this.units.length; i3++) {
                    if (this.enabled[i3]) {
                        this.units[i3].setLabel(this.descriptions[i3] + " - " + this.addresses[i3]);
                    }
                    // A disabled unit keeps whatever label it had but is marked inactive.
                    this.units[i3].setActive(this.enabled[i3]);
                }
                this.busManager = new UpsPoller(this);
                this.busManager.setPolling(false, 3);
                this.pollThread = new Thread(new Runnable() {
                    public final void run() {
                        do {
                            System.out.println("Polling di 2° livello");
                            for (int i = 0; i < 8; i++) {
                                if (IrmsToolsFrame.this.enabled[i]) {
                                    // A fresh ManagedObject is built for each enabled unit on
                                    // every pass, with the SNMP port and both communities from the
                                    // file and 162 as its second port.
                                    ManagedObject obj = new ManagedObject(new DeviceNode("prova", IrmsToolsFrame.this.addresses[i], IrmsToolsFrame.this.snmpPort, 162, null, null, 0, 0, 0, 0, 0, 0, IrmsToolsFrame.snmpReadCommunity, IrmsToolsFrame.snmpWriteCommunity, 11));
                                    // A walk is scheduled when the poller has no target yet. It is
                                    // also scheduled when this unit's address equals the poller's
                                    // target and this object's host differs from the host of the
                                    // poller's current object. In any other case the unit is
                                    // skipped for this pass.
                                    if (IrmsToolsFrame.this.busManager.target == null) {
                                        IrmsToolsFrame.this.busManager.scheduleWalk(obj, true);
                                    } else if (!(!IrmsToolsFrame.this.addresses[i].equals(IrmsToolsFrame.this.busManager.target) || obj.data.host.equals(IrmsToolsFrame.this.busManager.current.data.host))) {
                                        IrmsToolsFrame.this.busManager.scheduleWalk(obj, true);
                                    }
                                    try {
                                        // Waits a full interval after each enabled unit, even when
                                        // no walk was scheduled.
                                        Thread.sleep(IrmsToolsFrame.this.pollIntervalMs);
                                    } catch (InterruptedException e) {
                                    }
                                    IrmsToolsFrame.this.repaint();
                                }
                            }
                            try {
                                // This closing sleep also keeps a pass with no enabled units from
                                // spinning, since that pass would otherwise have no wait at all.
                                Thread.sleep(IrmsToolsFrame.this.pollIntervalMs);
                            } catch (InterruptedException e2) {
                            }
                        } while (IrmsToolsFrame.this.pollingActive);
                    }
                });
                this.pollThread.start();
            }
            decoder.close();
        } catch (Exception e4) {
            // A file that is missing, of an older layout or cut short starts no polling; Setup
            // writes a whole one
            e4.printStackTrace();
        }
    }

    public static void main(String[] args) {
        IrmsToolsFrame frame = new IrmsToolsFrame();
        // The frame has already loaded the settings and started polling by this point; it is then
        // centred at 840 × 540.
        WindowUtils.centerWindow(frame, 840, 540);
        frame.setVisible(true);
    }

    public final void showUnitStatus(int unit, int socket) {
        // Only one SocketPanel is ever added. Later calls point it at the new unit and socket and
        // clear the selected flag of the unit it showed before, so the selection moves rather than
        // adds.
        if (this.statusPanel == null) {
            this.statusPanel = new SocketPanel(unit, socket, ConfigStore.sharedImages);
            this.statusPanel.setBounds(580, 10, 200, 470);
            getContentPane().add(this.statusPanel);
        } else {
            this.units[this.statusPanel.unitIndex].selected = false;
            this.statusPanel.unitIndex = unit;
            this.statusPanel.socketIndex = socket;
        }
        this.units[unit].selected = true;
        this.units[unit].selectedIndex = socket;
        repaint();
    }

    public final void onStateChanged(int address, int socket, int state) {
        // Address and socket are zero-based and printed plus one; for example address 2, socket 0
        // prints "IRMS 3 socket 1".
        System.out.println("New state for IRMS " + (address + 1) + " socket " + (socket + 1) + ": " + state);
        if (this.connection != null) {
            if (state == 3) {
                JOptionPane.showMessageDialog(this, "Reset supported only with SNMP", "IRMSTools", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The new state is stored before the command is built from the unit's on and off
            // codes, so it stays recorded even when the send fails and the error is dropped.
            this.units[address].outputs[socket].state = state;
            byte onCode = this.units[address].getOnCode();
            byte offCode = this.units[address].getOffCode();
            try {
                this.connection.sendSync(this.connection.buildControlCommand(address, onCode, offCode));
            } catch (Exception e) {
            }
        } else {
            // The SNMP calls count outlets from 1, so socket 0 is sent as 1. A state outside 0..3
            // sends nothing.
            int socket2 = socket + 1;
            try {
                switch (state) {
                    case 0:
                        this.busManager.turnOnOutlet(this.addresses[address], socket2, securePassword);
                        break;
                    case 1:
                        this.busManager.turnOffGroup(this.addresses[address], socket2, securePassword);
                        this.busManager.turnOffOutlet(this.addresses[address], socket2, securePassword);
                        break;
                    case 2:
                        this.busManager.turnOnGroup(this.addresses[address], socket2, securePassword);
                        this.busManager.turnOffOutlet(this.addresses[address], socket2, securePassword);
                        break;
                    case 3:
                        this.busManager.startSelfTest(this.addresses[address], socket2, securePassword);
                        break;
                }
            } catch (SnmpErrorException ex) {
                final ConfigStore relay = this.units[address];
                // Other error statuses are dropped. The prompt runs on its own thread, so this
                // method goes on to repaint without waiting for it. The failed command is not
                // retried, and if the user cancels the prompt the password stays null.
                if (ex.errorStatus == 16) {
                    // Ask for the password; it is kept for one minute only
                    new Thread(new Runnable() {
                        public final void run() {
                            IrmsToolsFrame.securePassword = JOptionPane.showInputDialog(relay, "Please input Secure SNMP password and repeat the command", "Password requested", JOptionPane.WARNING_MESSAGE);
                            try {
                                Thread.sleep(60000L);
                            } catch (InterruptedException e) {
                            }
                            IrmsToolsFrame.securePassword = null;
                        }
                    }).start();
                }
            }
        }
        repaint();
    }

    public final void switchOutlet(int socket, int state) {
        // Acts only over a serial link and does nothing in SNMP mode. The state is narrowed to a
        // byte, so values above 127 wrap, e.g. 200 becomes -56. Send errors are dropped.
        try {
            if (this.connection != null) {
                this.connection.sendSync(this.connection.buildQueryCommand(socket, (byte) state));
            }
        } catch (Exception e) {
        }
    }

    public final int findUnitIndex(InetAddress source) {
        // Each configured address is resolved again on every call, and the first index whose
        // address equals source is returned, so a duplicate address maps to the lowest index.
        // Addresses that fail to resolve are skipped.
        for (int i = 0; i < this.addresses.length; i++) {
            try {
                if (InetAddress.getByName(this.addresses[i]).equals(source)) {
                    return i;
                }
            } catch (UnknownHostException e) {
            }
        }
        // 8 is one past the last unit and means no match; indexing units with it would throw.
        return 8;
    }
}
