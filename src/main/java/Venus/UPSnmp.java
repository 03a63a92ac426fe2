/*
 * Starts and runs a UPS monitoring application: main checks the license, reads start-up settings,
 * logs the user in, opens the optional WAP, RMI and web services, and then starts the trap
 * listener, the SNMP poller, a license checker thread and an endless auto-walk thread. Most state
 * lives in static fields shared by these threads, chiefly the main frame and the poller, so the
 * static helpers (writes, polling, alarm actions, logging) work only once main has created the
 * poller. The one instance built in main is what remote and web clients reach through
 * RemoteInterface. It also owns a binary log file, snmp.log: openLog writes its header,
 * writeLogRecord appends fixed-size records, and plotLog reads them back into charts.
 */
package Venus;

import app.ui.UserAccount;
import app.ui.SplashScreen;
import app.ui.UserManagerDialog;
import app.ui.LoginAuthenticator;
import app.ui.AlarmConfig;

import app.settings.UpsManagerFrame;
import app.settings.TrapHandler;
import app.settings.MonitorContext;
import app.settings.DeviceNode;

import app.config.EventLog;
import app.config.ThemedFrame;
import app.config.LicenseKey;

import app.floorplan.LicenseCodeDialog;

import app.pages.SnmpPage;

import wap.WapServer;

import snmp.Asn1Value;
import snmp.ObjectId;
import snmp.UpsPoller;
import snmp.VarBind;
import snmp.TrapListener;
import snmp.Community;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.Toolkit;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXLoginPane;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartFrame;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.SeriesException;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import app.layout.WindowUtils;
import app.status.WebServer;
import license.LicenseDialog;
import ups.UpsOidTable;
import app.config.IniFile;

/**
 * One instance is created in main. It is exported over RMI, handed to the web server, poller and
 * frame, and its trap port and inner auto-walk task are used from there.
 */
public class UPSnmp implements RemoteInterface
{

    /**
     * Standard SNMP trap port; main passes it to the TrapListener.
     */
    private int trapPort = 162;
    /**
     * mainManager is a singleton for SNMP I/O management
     */
    public static UpsPoller mainManager;
    /**
     * Main frame
     */
    public static UpsManagerFrame mainFrame = new UpsManagerFrame();
    /**
     * Nothing shown here changes it, so isReady always answers true.
     */
    private boolean ready = true;
    /**
     * User login data
     */
    public static Vector<UserAccount> loginUsers;
    /**
     * Open only between a recording start and stop in openLog; writeLogRecord writes to it
     * whenever the buffer fills.
     */
    private static FileChannel logChannel;
    /**
     * Holds 240 records of 20 bytes each (int type, long time, long value), so it fills exactly at
     * 4800 bytes and is then flushed to logChannel.
     */
    private static ByteBuffer logBuffer = ByteBuffer.allocate(4800);
    /**
     * logging is true if the log is currently open and "record" is pressed
     */
    private static boolean logging = false;
    /**
     * When set, autologon is active
     */
    public static boolean autoLogin = false;
    /**
     * When cleared (-nogui), the main window is not shown
     */
    public static boolean guiEnabled = true;
    /**
     * A class to manage system actions under alarms
     */
    public static AlarmConfig actionHandler = new AlarmConfig("PowerNETGuard", mainFrame.valuesPanel.graph);
    /**
     * the object managing event alarms
     */
    public static EventLog alarmLog;
    /**
     * Captured on the first openLog call only; labels passed in later calls are ignored.
     */
    private static JLabel logSizeLabel;

    /**
     * Any thread may call this; it only asks Swing to repaint the shared main frame.
     */
    public static void repaintFrame()
    {
        mainFrame.repaint();

    }

    /**
     * Hands out the shared frame through its MonitorContext interface, so callers see only that
     * view of it.
     */
    public static MonitorContext getMainFrame()
    {

        return mainFrame;
    }

    /**
     * Served to remote clients; the model is held statically by UpsManagerFrame, not by this
     * instance.
     */
    @Override
    public DefaultTreeModel getTreeModel()
    {
        return (UpsManagerFrame.getTreeModel());
    }

    /**
     * Method for web access to single tree nodes
     */
    @Override
    public DeviceNode getSnmpTreeNode(int child)
    {

        // The child index counts the current device's leaf children. Vector.elementAt throws
        // ArrayIndexOutOfBoundsException for an index outside that list.
        return mainFrame.getCurrentDevice().getLeafChildren().elementAt(child);

    }

    /**
     * The accounts that the given name and password log in as (none for a wrong login), checked
     * as the web login checks them, so that no client gets the user list without a login
     */
    @Override
    public Vector<UserAccount> getLoginUsers(String name, char[] password)
    {
        // Builds a fresh vector on every call, so callers never receive the shared loginUsers
        // list. loginUsers must already be loaded by main.
        Vector<UserAccount> users = new Vector<UserAccount>();
        for (UserAccount ua : loginUsers)
        {
            // The name, the password characters and the enabled flag must all match. A disabled
            // account with the right password gives an empty result, the same as a wrong password.
            if (ua.name.equals(name) && Arrays.equals(ua.password, password) && ua.enabled)
            {
                users.add(ua);
            }
        }
        // Can hold more than one account if several enabled entries share a name and password;
        // callers such as select look only at the first one.
        return users;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
        // The stored key is checked against the owner and company, and a failed check gets one
        // retry through the license dialog. Any exception during the check ends the process after
        // a "Wrong license" message.
        UpsManagerFrame.licenseKey = UserManagerDialog.getLicense();
        try
        {

            if (!LicenseKey.isValidKey(UserManagerDialog.getOwnerName(), UserManagerDialog.getCompany(),
                    UpsManagerFrame.licenseKey))
            {

                // Modal dialog; the key is read again after it closes because the dialog may have
                // saved a new one.
                new LicenseDialog(mainFrame, mainFrame, true);
                // the dialog may have stored a new serial
                UpsManagerFrame.licenseKey = UserManagerDialog.getLicense();

                // A second failure ends the process silently, before any window or service has
                // started.
                if (!LicenseKey.isValidKey(UserManagerDialog.getOwnerName(), UserManagerDialog.getCompany(),
                        UpsManagerFrame.licenseKey))
                {

                    System.exit(0);

                }

            }

        }
        catch (Exception licExc)
        {
            // Exceptions thrown anywhere in the check, including by the dialog, end up here and
            // stop the program.
            JOptionPane.showMessageDialog(null, "Wrong license", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);

        }
        // Only the first character of the key is decoded, to choose the branding used by the frame
        // and splash screen.
        UpsManagerFrame.setBrand(
                LicenseCodeDialog.decodeLicenseType(UpsManagerFrame.licenseKey.charAt(0)));
        // Check command-line arguments
        try
        {
            // Any first argument other than -nogui is taken as a tree file to open. A read failure
            // is printed and start-up continues with the default tree.
            if (args.length > 0 && !args[0].equals("-nogui")) // Load an existing file
            {
                mainFrame.openTreeFile(args[0]);
            }
        }
        catch (IOException iox)
        {
            iox.printStackTrace();
        }
        // -nogui is honoured only as the first argument. It leaves the frame hidden and skips the
        // splash screen.
        if (args.length > 0 && args[0].equals("-nogui"))
        {
            guiEnabled = false;
        }

        // ConfigGeneral.xml must hold three objects in this order: Boolean auto-login, Integer
        // message mode, Boolean pending refresh. A missing file or a wrong type prints the error,
        // and the fields read before the failure keep their new values while the rest keep their
        // defaults.
        XMLDecoder dec = null;
        try
        {

            dec = new XMLDecoder(new BufferedInputStream(
                    new FileInputStream("ConfigGeneral.xml")));
            autoLogin = (Boolean) dec.readObject();
            mainFrame.setMessageMode((Integer) dec.readObject());
            UpsManagerFrame.pendingRefresh = (Boolean) dec.readObject();


        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Only license levels 0, 10 and 100 have a splash screen. Any other level starts without
        // one.
        if (guiEnabled)
        {
            // Each case differs only in its two level-specific images. Size and position arguments
            // are the same in all three cases.
            switch (UserManagerDialog.getLicenseLevel())
            {
                case 0:

                    new SplashScreen(mainFrame, mainFrame.getClass().getResource(
                            ThemedFrame.getBrandImage()),
                            mainFrame.getClass().getResource(
                            "/img/PNGStarter2.png"), mainFrame.getClass().getResource(
                            "/img/PNGStarter1.png"), mainFrame.getClass().getResource(
                            "/img/PowerNETGuard.png"), "Licensed to " + UserManagerDialog.getOwnerName()
                            + " - " + UserManagerDialog.getCompany(), 500, 335, 169, 88);
                    break;
                case 10:

                    new SplashScreen(mainFrame, mainFrame.getClass().getResource(
                            ThemedFrame.getBrandImage()),
                            mainFrame.getClass().getResource(
                            "/img/PNGPremium2.png"), mainFrame.getClass().getResource(
                            "/img/PNGPremium1.png"), mainFrame.getClass().getResource(
                            "/img/PowerNETGuard.png"), "Licensed to " + UserManagerDialog.getOwnerName()
                            + " - " + UserManagerDialog.getCompany(), 500, 335, 169, 88);
                    break;
                case 100:

                    new SplashScreen(mainFrame, mainFrame.getClass().getResource(
                            ThemedFrame.getBrandImage()),
                            mainFrame.getClass().getResource(
                            "/img/PNGUltimate2.png"), mainFrame.getClass().getResource(
                            "/img/PNGUltimate1.png"), mainFrame.getClass().getResource(
                            "/img/PowerNETGuard.png"), "Licensed to " + UserManagerDialog.getOwnerName()
                            + " - " + UserManagerDialog.getCompany(), 500, 335, 169, 88);
                    break;
            }

        }

        // Loaded before the login step, because the authenticator and getLoginUsers both read this
        // list.
        loginUsers = UserManagerDialog.getUsers();



        IniFile ini;
        try
        {
            // jupsmon.ini supplies the WAP and WEB switches. If either key is missing, equals on
            // its null value throws, the outer catch skips everything after it, and main falls
            // into its idle loop.
            ini = new IniFile("jupsmon.ini");
            if (ini.getValue("Network", "WAP").equals("1"))
            {
                // The WAP server runs on its own thread so that the login step below is not held
                // up. It is given the frame through SnmpPage before it starts.
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        System.out.println("Starting wap server...");
                        // Fixed launch arguments for the WAP server: port 9200, a document
                        // directory and a thread option.
                        String[] args = new String[]
                        {
                                       "-p", "9200", "-d",
                            "./wap/compilati", "-t", "1"
                        };
                        SnmpPage.setUpsManager(mainFrame);
                        WapServer.start(args, null);
                    }
                });
                t.start();
            }
            if (!autoLogin)
            {
                // The login frame runs its own event handling. The authenticator is given the user
                // list and the frame, which is how a successful login sets
                // UpsManagerFrame.account.
                final JXLoginPane.JXLoginFrame loginFrame = JXLoginPane.showLoginFrame(new LoginAuthenticator(loginUsers,
                        mainFrame));
                JXLoginPane loginPanel = loginFrame.getPanel();
                loginPanel.setMessage("Welcome to PowerNETGuard");
                // BOTH asks the login pane to remember both the user name and the password.
                loginPanel.setSaveMode(JXLoginPane.SaveMode.BOTH);
                loginPanel.setUserName(UserManagerDialog.defaultAdmin.name);
                Image im = Toolkit.getDefaultToolkit().getImage(UPSnmp.class.getResource(
                        "/img/UPSnmp.gif"));
                loginFrame.setIconImage(im);
                loginFrame.setTitle("PowerNETGuard 3.5");
                loginFrame.setVisible(true);

                // mandiamo in attesa il  thread fin quando il form non viene chiuso
                while (loginFrame.isVisible())
                {
                    // Polls every 100 ms so that main blocks until the login window is closed,
                    // whether the login succeeded or was cancelled.
                    Thread.sleep(100);
                }

            }
            else
            {
                // With auto-login the stored current user is applied directly and no dialog is
                // shown.
                mainFrame.setListener(UserManagerDialog.getCurrentUser());
            }

            // A null account after either path means no login took place, so the program stops
            // before any service or thread starts.
            if (UpsManagerFrame.account == null)
            {
                System.exit(0);
            }
            // This instance becomes the RMI export, the web server's back end, the frame's SNMP
            // link and the poller's owner, so all of them share one object.
            UPSnmp rmi = new UPSnmp();

            // Remote and web access are started only when WEB is "1"; otherwise neither registry
            // nor web server exists.
            if (ini.getValue("Network", "WEB").equals("1"))
            {
                Registry reg = null;

                try
                {

                    // Creating the registry on 1099 fails if one already runs in this JVM or on
                    // that port. In that case the existing registry is looked up instead.
                    reg = LocateRegistry.createRegistry(1099);
                }
                catch (java.rmi.RemoteException rmiExc)
                {

                    try
                    {

                        // getRegistry only builds a local reference and normally does not contact
                        // the registry, so a failure here is rare.
                        reg = LocateRegistry.getRegistry(1099);
                    }
                    catch (java.rmi.RemoteException rmiExc2)
                    {

                        System.out.println("Error creating RMI registry");
                        // Returning from main here skips the alarm log, the window, the trap
                        // listener, the poller and auto-walk. A WAP thread already started keeps
                        // running.
                        return;
                    }
                }
                try
                {
                    // Port 0 lets RMI choose an anonymous port for the exported object. A bind
                    // failure, such as the name already being bound, is printed and start-up
                    // continues.
                    reg.bind("PowerNETGuard",
                            UnicastRemoteObject.exportObject(rmi, 0));
                }
                catch (Exception exc)
                {
                    exc.printStackTrace();
                }
                // The web server receives this instance directly, not through RMI, and listen is
                // called after the RMI bind.
                WebServer ws = new WebServer(rmi);
                ws.listen();
                System.out.println("Web server started.");


            }
            // Must exist before recording can be stopped, because openLog calls alarmLog.stop when
            // it stops.
            alarmLog = new EventLog("", UpsManagerFrame.eventPanel);

            // The frame gets this instance before it is shown, so user actions in the window reach
            // a working object.
            mainFrame.setSnmp(rmi);
            WindowUtils.centerWindow(mainFrame, 800, 600);
            // Show the window on the event dispatch thread
            EventQueue.invokeLater(new MainWindowShower());


            // Listens on the trap port and passes each trap to a TrapHandler bound to the frame.
            // It runs on its own thread because its run loop does not return.
            TrapListener listener = new TrapListener(rmi.trapPort);

            listener.addListener(new TrapHandler(mainFrame));
            Thread listenerThread = new Thread(listener);


            listenerThread.start(); // Start the listener thread



            // Assigned only here, after login and the optional services. Every static helper that
            // uses mainManager throws NullPointerException if called before this line.
            mainManager = new UpsPoller(rmi);

            // Start the license checker thread
            Thread tutor = new Thread(new LicenseChecker(actionHandler, mainFrame));
            tutor.start();



            // Now start autoscan
            try
            {
                // Created as an inner instance of rmi because AutoWalkTask is a non-static inner
                // class. Its failure to start is printed without stopping main.
                AutoWalkTask task = rmi.new AutoWalkTask();
                Thread automatic = new Thread(task);
                automatic.start();
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }


        }
        catch (Exception ex)
        {
            ex.getMessage();
            ex.printStackTrace();
        }
        // Keeps the main thread alive for good, sleeping 100 ms at a time. An interrupt is printed
        // and the outer loop re-enters the sleep.
        while (true)
        {
            try
            {
                while (true)
                {
                    Thread.sleep(100);
                }


            }
            catch (InterruptedException ii)
            {
                ii.printStackTrace();
            }
        }


    }

    /**
     * Posted with invokeLater so the frame is shown on the Swing event thread rather than on main.
     */
    private final static class MainWindowShower implements Runnable
    {

        @Override
        public final void run()
        {
            // With -nogui this call passes false, so the frame is built but stays hidden.
            mainFrame.setVisible(guiEnabled);
        }
    }

    /**
     * Shows a message in the main frame
     * @param source the host or program the message comes from
     * @param message the message
     */
    public static void showStatus(String source, String message)
    {
        mainFrame.showMessage(source, message);

    }

    /**
     * Forwards to the poller; valid only after main has created it.
     */
    public static void setPolling(boolean enabled, int intervalSeconds)
    {
        mainManager.setPolling(enabled, intervalSeconds);

    }

    /**
     * Schedules a walk of the node at the given place of the tree in preorder (the same in
     * the applet's copy of the tree, whatever either tree has expanded)
     * @param name the name of an administrator's account, as the applet lets only those select
     * @param password its password
     * @param idx the preorder index of the node to select
     */
    public void select(String name, char[] password, int idx)
    {
        // The credentials are checked the same way as a web login; only the first matching
        // account's admin flag counts, and anyone else is ignored without an error.
        Vector<UserAccount> users = getLoginUsers(name, password);
        if (users.isEmpty() || !users.get(0).admin)
        {
            return;
        }
        // The current device's subtree is walked in preorder and the node at idx is taken. For a
        // root with children A (with child A1) and B, index 0 is the root, 1 is A, 2 is A1 and 3
        // is B. An index past the end throws IndexOutOfBoundsException.
        DeviceNode node = (DeviceNode) Collections.list(mainFrame.getCurrentDevice().preorderEnumeration()).get(idx);
        // The second argument is true for every node whose level is not 100. For a level-100 node
        // it is false.
        mainManager.scheduleWalk(node.treeListener, (node.level != 100));

    }

    /**
     * Sets a value (typically, switch) checking user privileges
     * @param node the node to write
     * @param set the value to set
     */
    public static void setValue(DeviceNode node, boolean set)
    {

        // Users without the allowed flag get a message and nothing is written. This relies on
        // UpsManagerFrame.account being set, which main ensures before the frame is shown.
        if (!(UpsManagerFrame.account.allowed))
        {

            JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"),
                    "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // For a level-100 node the flag carries set itself. For any other level it is true
        // whatever set is; for example, set false at level 5 still gives true.
        mainManager.scheduleWalk(node.treeListener, set || (node.level != 100));
    }

    /**
     * Sets a switch-type value (checking for license validity)
     * @param node the node to write
     * @param value the value to set
     */
    public static void setValueChecked(DeviceNode node, boolean value)
    {
        // When isKeyAccepted reports true for the stored key, the expiry message is shown and the
        // process ends without queuing anything.
        if (LicenseKey.isKeyAccepted(UpsManagerFrame.licenseKey))
        {
            JOptionPane.showMessageDialog(null, "This license is expired. Please renew your license.", "PowerNETGuard",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        // Same flag rule as setValue, but the node goes to queuePoll instead of scheduleWalk, and
        // no account check is made here.
        mainManager.queuePoll(node.treeListener, value || (node.level != 100));

    }

    /**
     * 	This method is called when a SNMP trap has been received
     */
    public final void handleTrap(DeviceNode node)
    { // First, update the list of logged devices

        // Writes a timestamp line and then a line naming the host the trap came from.
        mainFrame.logMessage(DateFormat.getDateTimeInstance().format(new
                java.util.Date()));
        mainFrame.logMessage("\n" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap3") + " " + node.host);

        mainFrame.resetPanels();

        // Copies the node's communities into static fields, so any SNMP request that follows, from
        // any thread, uses this device's read and write communities.
        Community.readCommunity = node.readCommunity;
        Community.writeCommunity = node.writeCommunity;
        // The panels are reset and the tabs adjusted before the device is added and refreshed, so
        // the refreshed values go into cleared panels.
        mainFrame.updateTabsForState(node);
        mainFrame.addDevice(node);
        // The node is refreshed between the two addDevice calls, and then written to the frame
        // before the device list is cleared.
        node.refresh();
        mainFrame.addDevice(node);
        node.writeTo(mainFrame, true);
        mainFrame.clearDevices();
    }

    /**
     * Gets the selected node
     * @return the selected node
     */
    public static DeviceNode getSelectedNode()
    {
        // Both the poller and its current entry can be null. This handles only the second; the
        // first is a NullPointerException before main creates the poller.
        if (mainManager.current == null)
        {
            return null;
        }
        else
        {
            return mainManager.current.data;
        }
    }

    /**
     * Part of RemoteInterface, so remote callers can ask for this value.
     */
    public final boolean isReady()
    {
        return ready;
    }

    /**
     * Queues an alarm poll for the given node
     * @param node the node to poll
     */
    public static void pollNode(DeviceNode node)
    {
        // Queues the node's listener as an alarm poll. Any exception, including a null poller, is
        // printed and not passed on.
        try
        {
            mainManager.queueAlarm(node.treeListener);
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }

    }

    /**
     * Runs the action configured for an alarm
     * @param node the node raising the alarm
     * @param alarm the alarm index
     * @param normalState whether the index is passed on unchanged
     */
    public static void runAlarmAction(DeviceNode node, int alarm, boolean normalState)
    {

        System.out.println("azione associata all'allarme: " + alarm);

        // With normalState the alarm index reaches the handler unchanged. Otherwise it is turned
        // into an even start code.
        if (normalState)
        {
            actionHandler.notifyEvent(node, alarm, mainFrame, normalState);
        }
        else
        {

            // (alarm - 1) << 1 doubles alarm - 1: alarm 1 gives 0, 2 gives 2, 3 gives 4.
            actionHandler.notifyEvent(node, ((alarm - 1) << 1), mainFrame, normalState);
        }

    }

    public static void runAlarmEnd(DeviceNode node, int alarm)
    {

        System.out.println("azione associata alla fine allarme: " + alarm);


        // (alarm << 1) - 1 gives the odd code just after the matching start code: alarm 1 gives 1,
        // 2 gives 3, 3 gives 5. It is always passed with normalState false.
        actionHandler.notifyEvent(node, ((alarm) << 1) - 1, mainFrame, false);




    }

    /**
     * Opens/closes the autorecording system
     * @param record if true we start, otherwise stop
     * @param sizeLabel the label displaying the log size
     * @param logType the log type stored in the file header
     */
    public static void openLog(boolean record, JLabel sizeLabel, int logType)
    {
        // Starting a recording truncates any existing snmp.log. Stopping writes the records still
        // buffered and closes the file.
        String fileName = "snmp.log";
        // The label is kept only if none has been stored yet, so writeLogRecord always updates the
        // first label given.
        if (logSizeLabel == null)
        {
            logSizeLabel = sizeLabel;
        }
        try
        {
            if (record)
            {
                // FileOutputStream without append mode empties the file, so each recording
                // replaces the previous one.
                logChannel = new FileOutputStream(fileName).getChannel();

                // The header is a fixed 200 bytes, which is why plotLog starts reading records at
                // offset 200. The describing text is copied in at offset 0, and the unused bytes
                // stay zero.
                byte[] dataStart = new byte[200];
                DeviceNode current;
                // The header text names the selected node, or leaves it empty when nothing is
                // selected, followed by the start time.
                byte[] b = ("PowerNETGuard log file for object " + ((current = getSelectedNode()) == null ? "" : current.getUserObject().toString()) + " for time " + (new Date(System.currentTimeMillis()))).getBytes();
                System.arraycopy(b, 0, dataStart, 0, b.length);
                ByteBuffer header = ByteBuffer.wrap(dataStart);
                // Absolute put leaves the buffer position at 0, so the write below sends all 200
                // bytes. The type takes bytes 100 to 103 in big-endian order, where plotLog's
                // getInt(100) reads it.
                header.putInt(100, logType);
                logChannel.write(header);



                logging = true;
            }
            else
            {
                // The flag is cleared first, so writeLogRecord stops adding records before the
                // buffer is flushed and the channel closed.
                logging = false;
                alarmLog.stop();
                if (logChannel != null)

                {
                    // write the records still in the buffer, and leave it empty for the next recording
                    logBuffer.flip();
                    // Checked because a channel already closed by an earlier stop would throw on
                    // write. The buffer is cleared below either way.
                    if (logChannel.isOpen())
                    {
                        logChannel.write(logBuffer);
                    }
                    // Clearing here leaves position 0, so the next recording's first
                    // writeLogRecord call replaces the buffer.
                    logBuffer.clear();
                    logChannel.close();


                }

            }
        }
        catch (FileNotFoundException fnfe)
        {
            JOptionPane.showMessageDialog(mainFrame, ResourceBundle.getBundle("i18n/ManagerBundle").getString(
                    "filenotfound") + " " + fileName, "PowerNETGuard", JOptionPane.ERROR_MESSAGE);

            fnfe.printStackTrace();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * Appends a record to the log buffer while logging is active, writing the buffer to file when it is full
     * @param numRecord the record type
     * @param writeTime the record time
     * @param value the recorded value
     */
    public synchronized final void writeLogRecord(int numRecord, Date writeTime, long value)
    {
        // Records given while no recording is active are dropped silently.
        if (logging)
        {
            try
            {


                // Position 0 means the buffer is empty after a flush or stop, so a fresh 4800-byte
                // buffer is put in its place.
                if (logBuffer.position() == 0)
                {
                    logBuffer = ByteBuffer.allocate(4800);
                }

                // 4 + 8 + 8 = 20 bytes per record, in the order plotLog reads them back: type,
                // time in epoch milliseconds, value.
                logBuffer.putInt(numRecord);
                logBuffer.putLong(writeTime.getTime());
                logBuffer.putLong(value);
                // After 240 records, 240 × 20 = 4800 bytes, nothing remains, so the whole buffer
                // is flushed. A partial buffer is written only by openLog when recording stops.
                if (logBuffer.remaining() == 0)
                {
                    mainFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));

                    mainFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap4"));
                    // flip sets the limit to the data written and the position to 0, so write
                    // sends exactly the buffered records.
                    logBuffer.flip();
                    logChannel.write(logBuffer);
                    // force(true) makes the data and file metadata reach the disk before the size
                    // shown below is read.
                    logChannel.force(true);

                    // Resets the position to 0, so the next call allocates a new buffer.
                    logBuffer.clear();

                    // Finally, update the status line
                    logSizeLabel.setText((new File("snmp.log").length()) + " bytes");
                }
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }

        }
    }

    /**
     * Plot the log in charts
     */
    public final void plotLog()
    {
        try
        {
            FileChannel mlog;
            // Reads whatever snmp.log holds at the moment, including while a recording is still
            // open. Records still in memory are not on disk yet and do not appear.
            mlog = new FileInputStream("snmp.log").getChannel();
            // The whole file is mapped read-only. A file shorter than the 200-byte header makes
            // the header read or the position call throw, and the outer catch only prints the
            // error.
            ByteBuffer buffer = mlog.map(FileChannel.MapMode.READ_ONLY, 0, mlog.size());
            int counter = 0;
            Date initDate = null;
            Date finalDate = null;

            // Open the various datasets and add them to the plot
            XYSeries serBat = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("batvolt"));
            XYSeries serFreq1 = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line1"));
            XYSeries serIn1 = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line1"));
            XYSeries serIn2 = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line2"));
            XYSeries serIn3 = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line3"));
            XYSeries serFreq2 = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line1"));
            XYSeries serOut1 = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line1"));
            XYSeries serOut2 = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line2"));
            XYSeries serOut3 = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line3"));
            XYSeries serLoad1 = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line1"));
            XYSeries serLoad2 = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line2"));
            XYSeries serLoad3 = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line3"));
            XYSeries serBPV1 = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line1"));
            XYSeries serBPV2 = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line2"));
            XYSeries serBPV3 = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line3"));
            XYSeries serBPF = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("line1"));
            XYSeries serInA = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("linea"));
            XYSeries serInB = new XYSeries(
                    ResourceBundle.getBundle("i18n/ManagerBundle").getString("lineb"));
            // The eight load series for the other log type are all titled line1 to line8.
            XYSeries[] v = new XYSeries[8];
            for (int i = 0; i < v.length; i++)
            {

                v[i] = new XYSeries(
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("line" + (i + 1)));
            }
            // Log type 10 has a per-phase layout with indexes 0 to 15. Any other type is read with
            // the layout of indexes 2, 3 and 10 to 17 in the else branch.
            int type = buffer.getInt(100);// log type stored in the file header
            // Records start right after the fixed 200-byte header written by openLog.
            buffer.position(200);

            if (type == 10)
            {


                int index;

                // Each loop reads one 20-byte record. A file whose record area is not a multiple
                // of 20 bytes throws on its last partial record, and the outer catch aborts
                // plotting.
                while (buffer.hasRemaining())
                {
                    index = buffer.getInt();
                    finalDate = new Date(buffer.getLong());
                    // initDate keeps following finalDate while the counter is 0. It ends up as the
                    // time of the first index-9 record, the record that first moves the counter.
                    if (counter == 0)
                    {
                        initDate = finalDate;
                    }
                    // The value is stored as a long. Some series divide it by 10, so a stored 501
                    // is plotted as 50.1.
                    long voltage = buffer.getLong();

                    try
                    {
                        switch (index)
                        {
                            case 0:
                                // Battery voltage, input and output frequency, and bypass
                                // frequency are stored in tenths; the other values are plotted as
                                // stored.
                                serBat.add(counter, voltage / 10.0);
                                break;

                            case 1:
                                serFreq1.add(counter, voltage / 10.0);
                                break;
                            case 2:
                                serIn1.add(counter, voltage);
                                break;
                            case 3:
                                serIn2.add(counter, voltage);
                                break;
                            case 4:
                                serIn3.add(counter, voltage);
                                break;
                            case 5:
                                serFreq2.add(counter, voltage / 10.0);
                                break;
                            case 6:
                                serOut1.add(counter, voltage);
                                break;
                            case 7:
                                serOut2.add(counter, voltage);
                                break;
                            case 8:
                                serOut3.add(counter, voltage);
                                break;
                            case 9:
                                // The sample counter moves on at index 9, before the load value is
                                // added. Indexes 0 to 8 of a sample are plotted at the count
                                // before the step, and 9 to 15 at the count after it.
                                counter++;
                                serLoad1.add(counter, voltage);
                                break;
                            case 10:
                                serLoad2.add(counter, voltage);
                                break;
                            case 11:
                                serLoad3.add(counter, voltage);
                                break;
                            case 12:
                                serBPV1.add(counter, voltage);
                                break;
                            case 13:
                                serBPV2.add(counter, voltage);
                                break;
                            case 14:
                                serBPV3.add(counter, voltage);
                                break;
                            case 15:
                                serBPF.add(counter, voltage / 10.0);
                                break;
                        }
                    }
                    catch (SeriesException excSeries)
                    {/* Values rejected by a series are skipped */
                    }
                }
                // The subtitle shows the first and last record times, each as short time then
                // short date. It is shared by every chart opened below.
                String timeInString = "Record (Start: " + DateFormat.getTimeInstance(DateFormat.SHORT).format(initDate) + " " + DateFormat.getDateInstance(DateFormat.SHORT).
                        format(initDate) + " Stop:" + DateFormat.getTimeInstance(DateFormat.SHORT).format(finalDate) + " " + DateFormat.getDateInstance(DateFormat.SHORT).format(finalDate) + ")";
                XYSeriesCollection dataVolt = new XYSeriesCollection(serIn1);
                dataVolt.addSeries(serIn2);
                dataVolt.addSeries(serIn3);
                JFreeChart inputVoltage = createChart(
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("involt"),
                        timeInString,
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("volt"), dataVolt);
                // Each chart gets its own frame. Voltage charts are fixed to 180 to 260, frequency
                // charts to 48 to 62, load to 0 to 110.
                showChart(inputVoltage, 260, 180);
                XYSeriesCollection dataFreq1 = new XYSeriesCollection(serFreq1);
                JFreeChart inputFreq = createChart(
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("infreq"),
                        timeInString,
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("hertz"), dataFreq1);
                showChart(inputFreq, 62, 48);
                XYSeriesCollection outData = new XYSeriesCollection(serOut1);
                outData.addSeries(serOut2);
                outData.addSeries(serOut3);
                JFreeChart outVolt = createChart(
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("outvolt"),
                        timeInString,
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("volt"), outData);
                showChart(outVolt, 260, 180);
                XYSeriesCollection dataFreq2 = new XYSeriesCollection(serFreq2);
                JFreeChart outFreq = createChart(
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("outfreq"),
                        timeInString,
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("hertz"), dataFreq2);
                showChart(outFreq, 62, 48);
                XYSeriesCollection bvData = new XYSeriesCollection(serBPV1);
                bvData.addSeries(serBPV2);
                bvData.addSeries(serBPV3);
                JFreeChart bypVolt = createChart(ResourceBundle.getBundle("i18n/ManagerBundle").getString("bypvolt"),
                        timeInString,
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("volt"), bvData);
                showChart(bypVolt, 260, 180);
                XYSeriesCollection bfData = new XYSeriesCollection(serBPF);
                JFreeChart bypFreq = createChart(ResourceBundle.getBundle("i18n/ManagerBundle").getString("bypfreq"),
                        timeInString,
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("hertz"), bfData);
                showChart(bypFreq, 62, 48);
                XYSeriesCollection dataLoad = new XYSeriesCollection(serLoad1);
                dataLoad.addSeries(serLoad2);
                dataLoad.addSeries(serLoad3);
                JFreeChart loadChart = createChart(ResourceBundle.getBundle("i18n/ManagerBundle").getString("Load"), timeInString, "%", dataLoad);


                // Load is in percent, so the range 0 to 110 leaves room above 100.
                showChart(loadChart, 110, 0);
                XYSeriesCollection batData = new XYSeriesCollection(serBat);
                JFreeChart batChart = createChart(ResourceBundle.getBundle("i18n/ManagerBundle").getString("batvolt"),
                        timeInString,
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("volt"), batData);
                // A yMax of 0 leaves the battery chart's range to the axis's automatic scaling.
                showChart(batChart, 0, 0);

            }
            else
            {
                int index;

                while (buffer.hasRemaining())
                {
                    index = buffer.getInt();
                    finalDate = new Date(buffer.getLong());
                    if (counter == 0)
                    {
                        initDate = finalDate;
                    }
                    long voltage = buffer.getLong();

                    try
                    {
                        switch (index)
                        {
                            case 2:
                                serInA.add(counter, voltage);
                                break;
                            case 3:
                                serInB.add(counter, voltage);
                                break;

                            default:
                                // Indexes 10 to 17 map to v[0] to v[7]. Any index outside 2, 3 and
                                // 10 to 17 throws ArrayIndexOutOfBoundsException, which this inner
                                // catch does not handle, so plotting stops at that record.
                                v[index - 10].add(counter, voltage);
                                break;
                        }
                        // Index 17 is the last load value of a sample, so the counter moves on
                        // only after it has been added.
                        if (index == 17)
                        {
                            counter++;
                        }
                    }
                    catch (SeriesException excSeries)
                    {/* Values rejected by a series are skipped */
                    }
                }
                String timeInString = "Record (Start: " + DateFormat.getTimeInstance(DateFormat.SHORT).format(initDate) + " " + DateFormat.getDateInstance(DateFormat.SHORT).
                        format(initDate) + " Stop:" + DateFormat.getTimeInstance(DateFormat.SHORT).format(finalDate) + " " + DateFormat.getDateInstance(DateFormat.SHORT).format(finalDate) + ")";
                XYSeriesCollection dataVolt = new XYSeriesCollection(serInA);
                dataVolt.addSeries(serInB);
                JFreeChart vChart = createChart(ResourceBundle.getBundle("i18n/ManagerBundle").getString("involt"),
                        timeInString,
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("volt"), dataVolt);
                showChart(vChart, 260, 180);
                // Built as an array with a matching loop so that all eight load series end up in
                // one collection and one chart.
                XYSeriesCollection[] dataLoad = new XYSeriesCollection[1];
                dataLoad[0] = new XYSeriesCollection(v[0]);
                for (int i = 1; i < v.length; i++)
                {
                    dataLoad[0].addSeries(v[i]);
                }
                String[] fasi =
                {
                    "Load"
                };
                for (int i = 0; i < 1; i++)
                {
                    JFreeChart loadChart = createChart(ResourceBundle.getBundle("i18n/ManagerBundle").getString(fasi[i]),
                            timeInString, "%", dataLoad[i]);
                    showChart(loadChart, 110, 0);
                }


            }

        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }

    }

    /**
     * Creates a freechart with the specified title, "time" labels and the ordinate label
     * @param title the chart title
     * @param time subtitle, representing time
     * @param yLabel a short label for the ordinates
     * @param dataset the data to plot
     * @return the jfreechart built according to the specifications
     */
    private static JFreeChart createChart(String title, String time, String yLabel, XYSeriesCollection dataset)
    {

        // The x-axis label carries the time subtitle from plotLog, so the time span appears under
        // the chart rather than in its title.
        JFreeChart chart = ChartFactory.createXYLineChart(
                title, // chart title
                time, // x axis label
                yLabel, // y axis label
                dataset, // data
                PlotOrientation.VERTICAL,
                true, // include legend
                true, // tooltips
                true // urls
                );

        // The final true makes the gradient cyclic, so the white-to-light-gray band repeats every
        // 100 pixels along the diagonal across the whole background.
        chart.setBackgroundPaint(new GradientPaint(0, 0, Color.white, 100, 100, Color.lightGray, true));

        return chart;
    }

    /**
     * Shows a chart in a frame
     * @param chart the chart to show
     * @param yMax the ordinate topmost bound (zero to let the software decide)
     * @param yMin the ordinate lowest bound, used only when yMax is not zero
     */
    private static void showChart(JFreeChart chart, int yMax, int yMin)
    {
        // Set ordinate axis range
        XYPlot plot = chart.getXYPlot();
        NumberAxis range = (NumberAxis) plot.getRangeAxis();
        // yMax of 0 means the range is left to automatic scaling, and yMin is ignored. Otherwise
        // both bounds are set, upper first.
        if (yMax != 0)
        {
            range.setUpperBound(yMax);
            range.setLowerBound(yMin);
        }
        // Each call opens a new 400 by 200 centred frame. plotLog can therefore open up to seven
        // windows at once.
        ChartFrame plotFrame = new ChartFrame("", chart);
        WindowUtils.centerWindow(plotFrame, 400, 200);
        plotFrame.setVisible(true);




    }

    /**
     * Sends a new device identifier
     * @param identName the name to set
     */
    public static void sendIdentity(String identName)
    {

        try
        {
            Vector<Object> vars = new Vector<Object>();
            // The OID is looked up by name in the UPS table. The request carries a single variable
            // binding whose value is the given string.
            ObjectId oid = new ObjectId(UpsOidTable.oidForName("upsIdentName.0"));
            Asn1Value obj = new Asn1Value(oid);
            Asn1Value val = new Asn1Value(identName);
            vars.addElement(new VarBind(obj, val));
            // The request goes through the shared poller. Any failure, including a null poller or
            // an unknown OID name, is printed and not reported to the caller.
            mainManager.sendRequest(vars);

        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Sets the name of devices attached to the UPS
     * @param identName the names to set
     */
    public static void sendAttachedDevices(String identName)
    {
        try
        {
            Vector<Object> vars = new Vector<Object>();
            // Same one-binding request as sendIdentity, aimed at the attached-devices object.
            ObjectId oid = new ObjectId(UpsOidTable.oidForName("upsIdentAttachedDevices.0"));
            Asn1Value obj = new Asn1Value(oid);
            Asn1Value val = new Asn1Value(identName);
            vars.addElement(new VarBind(obj, val));
            mainManager.sendRequest(vars);

        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Sets the shutdown delay
     * @param delay the delay
     */
    public static void sendShutdownDelay(int delay)
    {
        try
        {
            Vector<Object> vars = new Vector<Object>();
            // The delay is sent as an integer value in a single binding. Its unit is whatever the
            // device's object defines.
            ObjectId oid = new ObjectId(UpsOidTable.oidForName("upsShutdownAfterDelay.0"));
            Asn1Value obj = new Asn1Value(oid);
            Asn1Value val = new Asn1Value(delay);
            vars.addElement(new VarBind(obj, val));
            mainManager.sendRequest(vars);

        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Sends a reboot with duration
     * @param reboot the reboot delay
     */
    public static void sendRebootDuration(int reboot)
    {
        try
        {
            Vector<Object> vars = new Vector<Object>();
            // Same single-binding integer request as sendShutdownDelay, aimed at the
            // reboot-with-duration object.
            ObjectId oid = new ObjectId(UpsOidTable.oidForName("upsRebootWithDuration.0"));
            Asn1Value obj = new Asn1Value(oid);
            Asn1Value val = new Asn1Value(reboot);
            vars.addElement(new VarBind(obj, val));
            mainManager.sendRequest(vars);

        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Repeatedly polls all devices, waiting the configured autowalk interval (10000 ms if zero)
     */
    private final class AutoWalkTask implements Runnable
    {

        /**
         * Started from main after the poller exists. It reads its interval once and then runs
         * until an exception ends it.
         */
        public final void run()
        {
            try
            {
                IniFile ini;
                long sleepTime;
                ini = new IniFile("jupsmon.ini");
                // A missing or non-numeric autowalk value throws NumberFormatException. The catch
                // below prints it and the thread ends, so no automatic walks happen.
                sleepTime = Long.parseLong(ini.getValue("System", "autowalk"));
                // Zero means the default: a value of 0 gives a 10-second wait between rounds. Any
                // other value is used as milliseconds.
                if (sleepTime == 0)
                {
                    sleepTime = 10000;
                }
                // We really want this loop to run for ever.
                for (;;)
                {
                    System.out.println("Altro giro, altro regalo!");
                    // Each round switches polling on for every device, then waits the interval.
                    mainFrame.setAllPolling(true);
                    Thread.sleep(sleepTime);
                    // After the wait, the next round starts only once the poller reports idle,
                    // checked every 100 ms. A slow scan therefore stretches the gap between rounds
                    // rather than overlapping them.
                    while (!mainManager.isIdle())
                    { // Hang around until the poller manager has nothing more to do, then proceed
                        Thread.sleep(100);
                    }
                }
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }
        }
    }
}
