/*
 * Tests the IRMS tools window, started through its own main, against a local UpsAgent. Class setup
 * saves ConfigIRMS.xml, the default locale and the look and feel, deletes the file so the window
 * starts without polling, then picks the visible IrmsToolsFrame out of the AWT frames. Each test
 * writes a 31-object XMLEncoder file through config and write. It then presses Setup's OK, stops
 * the frame so polling follows the new file, or opens Setup on a shortened file. The tests share
 * one frame and one file in the working directory, and class teardown puts the saved state back.
 */
package app.pdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.Platform;

import java.awt.Component;
import java.awt.Frame;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import snmp.UpsAgent;

/**
 * The IRMS tools window started by its main: the Setup dialog's ConfigIRMS.xml, and the SNMP
 * polling and outlet commands against the UPS agent stand-in.
 */
public class IrmsToolsFrameTest {

    /**
     * A relative path, so it resolves against the test JVM's working directory, where the tests
     * expect the window to read and write it.
     */
    private static final File CONFIG = new File("ConfigIRMS.xml");
    /**
     * OID prefix of the per-unit objects; tests append a suffix such as "6.4.3" and read that
     * value back from the agent.
     */
    private static final String VENDOR = "1.3.6.1.4.1.5491.5.1.2.";
    /**
     * Stays null when no file existed before the run, which tells stopFrame to delete the file
     * instead of restoring it.
     */
    private static byte[] savedConfig;
    private static Locale savedLocale;
    private static LookAndFeel savedLookAndFeel;
    private static UpsAgent agent;
    private static IrmsToolsFrame frame;

    @BeforeClass
    public static void startFrame() throws Exception {
        // Taken before the delete below, so a file already on disk survives the run.
        savedConfig = CONFIG.exists() ? Files.readAllBytes(CONFIG.toPath()) : null;
        savedLocale = Locale.getDefault();
        savedLookAndFeel = UIManager.getLookAndFeel();
        agent = new UpsAgent();
        // started without ConfigIRMS.xml: no poll thread until the first Setup > OK
        CONFIG.delete();
        // main builds and shows the window itself, so the test has no direct reference and must
        // scan Frame.getFrames; if several visible ones exist, the last one found is used.
        IrmsToolsFrame.main(new String[0]);
        for (Frame each : Frame.getFrames()) {
            if (each instanceof IrmsToolsFrame && each.isVisible()) {
                frame = (IrmsToolsFrame) each;
            }
        }
    }

    @AfterClass
    public static void stopFrame() throws Exception {
        // The file is restored before the frame is stopped, then the agent, locale and look and
        // feel are put back in turn.
        if (savedConfig != null) {
            Files.write(CONFIG.toPath(), savedConfig);
        } else {
            CONFIG.delete();
        }
        frame.stop();
        frame.dispose();
        agent.stop();
        Locale.setDefault(savedLocale);
        UIManager.setLookAndFeel(savedLookAndFeel);
    }

    /**
     * Index 0 holds false, 1 the serial port, 2 the SNMP port as text, 3 the fixed string "2", and
     * 4 and 5 the two communities. Indexes 6–13 hold the eight addresses, 14–21 the names "Rack 0"
     * to "Rack 7", 22–29 the enable flags, and 30 the threshold array; the three arrays need at
     * least 8 entries.
     */
    private static Object[] config(String serialPort, int snmpPort, String[] addresses, boolean[] enabled, int[] thresholds) {
        Object[] objects = new Object[31];
        objects[0] = Boolean.FALSE;
        objects[1] = serialPort;
        objects[2] = String.valueOf(snmpPort);
        objects[3] = "2";
        objects[4] = "public";
        objects[5] = "private";
        for (int i = 0; i < 8; i++) {
            objects[6 + i] = addresses[i];
            objects[14 + i] = "Rack " + i;
            objects[22 + i] = Boolean.valueOf(enabled[i]);
        }
        objects[30] = thresholds;
        return objects;
    }

    private static void write(Object[] objects) throws Exception {
        // Each object becomes its own top-level element; close flushes them, and the stream
        // overwrites any earlier file.
        XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(CONFIG)));
        for (Object object : objects) {
            encoder.writeObject(object);
        }
        encoder.close();
    }

    private static Object[] read() throws Exception {
        // Reads exactly 31 objects in write order; a file holding fewer makes
        // XMLDecoder.readObject throw ArrayIndexOutOfBoundsException.
        XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(CONFIG)));
        Object[] objects = new Object[31];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = decoder.readObject();
        }
        decoder.close();
        return objects;
    }

    @Test
    public void setupOkSavesConfigAndRestartsPolling() throws Exception {
        String[] ports = Platform.getSerialPortNames();
        Object[] written = config(ports.length > 0 ? ports[0] : null, 16161,
                new String[] {"[bad", "127.0.0.1", "", "", "", "", "", ""},
                new boolean[8], new int[] {1, 2, 3, 4, 5, 6, 7, 8});
        write(written);
        final ConnectionDialog dialog = new ConnectionDialog(frame);
        // invokeAndWait makes the click, and the save it triggers, finish before read() opens the
        // file.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Component each : dialog.getContentPane().getComponents()) {
                    // Only direct children of the content pane are searched, and the button is
                    // matched by its exact text "OK".
                    if (each instanceof JButton && ((JButton) each).getText().equals("OK")) {
                        ((JButton) each).doClick();
                    }
                }
            }
        });
        Object[] saved = read();
        // The threshold array is checked element by element here, then copied into written, so the
        // whole-array comparison checks only the other 30 values.
        assertArrayEquals((int[]) written[30], (int[]) saved[30]);
        written[30] = saved[30];
        assertArrayEquals(written, saved);
        // polling restarted from the saved file
        assertEquals(8f, frame.units[7].outputs[7].overloadLimit, 0f);
        // an address that does not resolve does not hide the units after it
        assertEquals(1, frame.findUnitIndex(InetAddress.getByName("127.0.0.1")));
    }

    /**
     * The 30-second timeout is the only limit on the two busy-wait loops below.
     */
    @Test(timeout = 30000)
    public void snmpPollFillsUnitAndOutletCommandsReachAgent() throws Exception {
        // Only unit 0 is enabled, pointing at the agent's own port; every threshold is 10.
        write(config(null, agent.port, new String[] {"127.0.0.1", "", "", "", "", "", "", ""},
                new boolean[] {true, false, false, false, false, false, false, false},
                new int[] {10, 10, 10, 10, 10, 10, 10, 10}));
        // The wait below needs polling of the file just written to resume after this stop.
        frame.stop();
        ConfigStore unit = frame.units[0];
        // Waits until a poll has filled in outlet 8's label, outlet 1's current of 1 and the line
        // voltage of 230, which are values the agent reports.
        while (!"Outlet 8".equals(unit.outputs[7].label) || unit.outputs[0].current != 1f || unit.voltageA != 230) {
            Thread.sleep(100);
        }
        // The unit name joins the configured name "Rack 0" and the address with " - ".
        assertEquals("Rack 0 - 127.0.0.1", unit.name);
        // In B on socket 3, then Off on socket 1 and Rst on socket 5
        frame.onStateChanged(0, 2, 2);
        // The second argument is the outlet index, so index 2 is socket 3, and the OID ends in
        // that socket number; the check runs straight after the call with no wait.
        assertEquals("1", agent.get(VENDOR + "6.4.3"));
        assertEquals("0", agent.get(VENDOR + "6.3.3"));
        frame.onStateChanged(0, 0, 0);
        assertEquals("1", agent.get(VENDOR + "6.3.1"));
        frame.onStateChanged(0, 4, 3);
        assertEquals("1", agent.get(VENDOR + "6.7.5"));
        // the next polls read the new outlet states back
        while (unit.outputs[2].state != 2 || unit.outputs[0].state != 0) {
            Thread.sleep(100);
        }
    }

    /** A ConfigIRMS.xml cut short, as from an older layout: the window reloads it and Setup opens sized. */
    @Test
    public void configCutShortStillOpensSetup() throws Exception {
        // An all-empty config of which only the first 6 objects (flag, serial port, SNMP port, "2"
        // and both communities) are written, leaving out addresses, names, flags and thresholds.
        Object[] whole = config(null, 16161, new String[] {"", "", "", "", "", "", "", ""}, new boolean[8], new int[8]);
        write(java.util.Arrays.copyOf(whole, 6));
        frame.stop();
        ConnectionDialog dialog = new ConnectionDialog(frame);
        // The dialog still gets its 460×520 size even though the file ends early.
        assertEquals(new java.awt.Dimension(460, 520), dialog.getSize());
        dialog.dispose();
    }

    /** Help › About shows the splash over the window. */
    @Test
    public void aboutShowsTheSplash() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The About item is found in the menu bar by its text and clicked on the EDT, so
                // the splash exists before the window scan.
                app.settings.SwingSupport.button(frame.getJMenuBar(), "About").doClick();
            }
        });
        boolean shown = false;
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            // Counts only a visible SplashWindow whose owner is this frame.
            shown |= w instanceof app.layout.SplashWindow && w.isVisible() && w.getOwner() == frame;
        }
        assertTrue(shown);
    }
}
