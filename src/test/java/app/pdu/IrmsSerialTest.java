/*
 * Runs the IRMS tools window end to end against a Python unit script reached through socat
 * pseudo-terminals, checking what the poll reads and which commands reach the script's log. The
 * class setup writes two state files, starts two socat bridges and two script instances, points
 * ConfigIRMS.xml at the host end of the first pair, and builds the window with its private
 * constructor. Teardown restores the config file, thresholds, look and feel and locale, and ends
 * the processes. Tests run in name order: the first two use the serial line, and later ones run
 * after the switch to the NET bridge, which is why they search both logs.
 */
package app.pdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.swing.DebugGraphics;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.settings.SwingSupport;

/**
 * The IRMS tools window in serial mode against the unit stand-in (stubs/irms-unit) on a socat pty
 * pair: the poll fills a unit, an outlet button reaches the unit, and Setup › OK reopens the line
 * over the NET bridge. Needs socat and python3.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IrmsSerialTest {

    /**
     * Initial state of unit 0: label, line powers and currents, and eight outlets whose line A, B
     * or off come back as outlet states 1, 2 and 0 in pollFillsAndDrawsUnit.
     */
    private static final String STATE = "{\"0\": {\"label\": \"Rack 12 servers\", \"powerA\": 1500, \"powerB\": 600,"
            + " \"currentA\": 50, \"currentB\": 60, \"outlets\": [{\"line\": \"A\", \"amps\": 2.5},"
            + " {\"line\": \"B\", \"amps\": 1.2}, {\"line\": \"off\", \"amps\": 0}, {\"line\": \"A\", \"amps\": 0.8},"
            + " {\"line\": \"A\", \"amps\": 0}, {\"line\": \"A\", \"amps\": 0}, {\"line\": \"A\", \"amps\": 0},"
            + " {\"line\": \"A\", \"amps\": 0}]}}";

    /**
     * Every process started by start, in order; its size also numbers each process's output file.
     */
    private static final List<Process> processes = new ArrayList<Process>();
    private static Path dir;
    /**
     * The window's config file in the working directory; an existing one is read into savedConfig
     * first and written back in teardown.
     */
    private static File config = new File("ConfigIRMS.xml");
    private static byte[] savedConfig;
    /**
     * Settings the window can change globally, saved here and restored after the class.
     */
    private static int[] savedThresholds;
    private static LookAndFeel savedLookAndFeel;
    private static Locale savedLocale;
    private static IrmsToolsFrame frame;

    @BeforeClass
    public static void startUnitAndWindow() throws Exception {
        dir = Files.createTempDirectory("irms-unit");
        Files.write(dir.resolve("state.json"), STATE.getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("net-state.json"), "{\"0\": {\"label\": \"Net unit 0\"}}".getBytes(StandardCharsets.UTF_8));
        // A pty pair: the program opens the host link and the unit script opens the unit link.
        start("socat", "pty,raw,echo=0,link=" + dir.resolve("host"), "pty,raw,echo=0,link=" + dir.resolve("unit"));
        // socat creates the links asynchronously, so the script starts only once both exist.
        waitFor(() -> Files.exists(dir.resolve("host")) && Files.exists(dir.resolve("unit")));
        startUnit("unit", "state.json", "unit.log");
        // the NET bridge of the program: TCP port 34000 on this machine
        start("socat", "pty,raw,echo=0,link=" + dir.resolve("netunit"), "TCP-LISTEN:34000,bind=127.0.0.1,reuseaddr");
        waitFor(() -> Files.exists(dir.resolve("netunit")));
        startUnit("netunit", "net-state.json", "net.log");
        // Both logs existing is taken as the sign that both scripts are up before the window
        // opens.
        waitFor(() -> Files.exists(dir.resolve("unit.log")) && Files.exists(dir.resolve("net.log")));

        // Read before writeConfig overwrites the file; null means there was none, and teardown
        // then leaves it deleted.
        savedConfig = config.exists() ? Files.readAllBytes(config.toPath()) : null;
        savedThresholds = ConfigStore.ampereThresholds;
        savedLookAndFeel = UIManager.getLookAndFeel();
        savedLocale = Locale.getDefault();
        writeConfig(dir.resolve("host").toString());
        // The no-argument constructor is not public, so reflection builds the window, after
        // writeConfig, so the config it finds names the host pty.
        Constructor<IrmsToolsFrame> constructor = IrmsToolsFrame.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        frame = constructor.newInstance();
    }

    @AfterClass
    public static void stopUnitAndWindow() throws Exception {
        // Only when the window was built: the config written for the tests is deleted, then the
        // window is stopped and disposed.
        if (frame != null) {
            config.delete();
            frame.stop();
            frame.dispose();
        }
        // Puts the original config bytes back, if a config existed before.
        if (savedConfig != null) {
            Files.write(config.toPath(), savedConfig);
        }
        ConfigStore.ampereThresholds = savedThresholds;
        UIManager.setLookAndFeel(savedLookAndFeel);
        Locale.setDefault(savedLocale);
        // destroy then waitFor, so no socat or script still holds a pty or port 34000 after the
        // class.
        for (Process p : processes) {
            p.destroy();
            p.waitFor();
        }
    }

    @Test
    public void outletButtonSwitchesOutlet() throws Exception {
        final ConfigStore unit = frame.units[0];
        // Waits for the poll to report the initial state from STATE: outlet 3 on line A, outlet 1
        // on line B.
        waitFor(() -> unit.online && unit.outputs[3].state == 1 && unit.outputs[1].state == 2);
        // Moves outlet 3 of unit 0 to line B, state 2.
        frame.onStateChanged(0, 3, 2);
        // off mask 04 (outlet index 2 is off), line-B mask 0A (indexes 1 and 3 on line B)
        waitFor(() -> log("unit.log").contains("unit=0 cmd=a data=040A sum=ok"));
        // The script's state file then shows an off outlet followed by one on line B: outlet 2,
        // then outlet 3.
        waitFor(() -> new String(Files.readAllBytes(dir.resolve("state.json")), StandardCharsets.UTF_8)
                .matches("(?s).*\"line\": \"off\",\\s*\"amps\": [0-9.]+\\s*\\},\\s*\\{\\s*\"line\": \"B\".*"));
    }

    @Test
    public void pollFillsAndDrawsUnit() throws Exception {
        final ConfigStore unit = frame.units[0];
        // a command sent during a poll can spoil one query of that cycle: wait for a whole one
        waitFor(() -> "Rack 12 servers".equals(unit.label.trim()) && "Input lines OK".equals(unit.statusText));
        assertTrue(unit.online);
        assertEquals(1500, unit.powerA);
        assertEquals(600, unit.powerB);
        assertEquals(50, unit.currentA);
        assertEquals(60, unit.currentB);
        assertEquals(1, unit.outputs[0].state);
        assertEquals(2.5f, unit.outputs[0].current, 0.001f);
        assertEquals(2, unit.outputs[1].state);
        assertEquals(1.2f, unit.outputs[1].current, 0.001f);
        assertEquals(0, unit.outputs[2].state);
        assertEquals(16, unit.thresholdI);
        // drawn with its readings, not as a disabled unit
        BufferedImage image = new BufferedImage(500, 100, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream drawn = new ByteArrayOutputStream();
        PrintStream savedLog = DebugGraphics.logStream();
        // DebugGraphics with LOG_OPTION writes each drawing call, drawString's text included, to
        // its log stream; pointing that stream at a buffer lets the drawn text be checked, and the
        // old stream is put back in finally.
        DebugGraphics.setLogStream(new PrintStream(drawn, true));
        try {
            DebugGraphics g = new DebugGraphics(image.getGraphics());
            g.setDebugOptions(DebugGraphics.LOG_OPTION);
            unit.paintComponent(g);
        } finally {
            DebugGraphics.setLogStream(savedLog);
        }
        // A green outlet pixel, the colour ConfigStoreTest checks for an outlet on line A.
        assertEquals(new Color(0, 240, 0).getRGB(), image.getRGB(12, 30));
        assertTrue(drawn.toString().contains("\"Power A: 1500  Power B: 600  Current A: 50  Current B: 60\""));
        assertFalse(drawn.toString().contains("Disabled"));
    }

    @Test
    public void setupOkReopensOverNetBridge() throws Exception {
        // After stop, the wait ends only once unit 0 carries the label from net-state.json,
        // showing its readings now come over the TCP bridge.
        writeConfig("NET:127.0.0.1");
        frame.stop();
        final ConfigStore unit = frame.units[0];
        waitFor(() -> "Net unit 0".equals(unit.label.trim()) && unit.powerA == 1200);
        assertTrue(unit.online);
    }

    /** Commands › Shutdown and restore › IRMS 0, then OK, sends the write command 'r' to unit 0. */
    @Test
    public void shutdownAndRestoreSendsWriteCommand() throws Exception {
        // invokeLater returns at once, so this thread is free to look for the dialog the click
        // opens.
        javax.swing.SwingUtilities.invokeLater(() -> SwingSupport.button(frame.getJMenuBar(), "IRMS 0").doClick());
        final ShutdownRestoreDialog[] dialog = new ShutdownRestoreDialog[1];
        waitFor(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof ShutdownRestoreDialog && w.isShowing()) {
                    dialog[0] = (ShutdownRestoreDialog) w;
                }
            }
            return dialog[0] != null;
        });
        // Fills 30 and 60 and presses OK on the event thread; dispose then closes the dialog if OK
        // left it open.
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            dialog[0].shutdownField.setText("30");
            dialog[0].restoreField.setText("60");
            SwingSupport.button(dialog[0].getContentPane(), "OK").doClick();
            dialog[0].dispose();
        });
        // The data ends in 30 and 60 as four hex digits each, 001E and 003C, after any leading
        // characters; both logs are searched because the line may run over either bridge by now.
        waitFor(() -> (log("unit.log") + log("net.log")).matches("(?s).*unit=0 cmd=r data=\\w*001E003C sum=ok.*"));
    }

    /** Commands › Turn all off sends the control command 'a' with every outlet in the off mask. */
    @Test
    public void turnAllOffSendsControlCommand() throws Exception {
        javax.swing.SwingUtilities.invokeAndWait(() -> SwingSupport.button(frame.getJMenuBar(), "Turn all off").doClick());
        // FF00: all eight bits set in the off mask and none in the line-B mask.
        waitFor(() -> (log("unit.log") + log("net.log")).contains("unit=0 cmd=a data=FF00 sum=ok"));
    }

    /**
     * Writes the config as a sequence of XMLEncoder objects, so their order and count define the
     * file: a flag, the port, two numeric strings, two community strings, eight addresses, eight
     * names, eight flags and eight thresholds.
     */
    private static void writeConfig(String port) throws Exception {
        XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(config)));
        encoder.writeObject(Boolean.TRUE);
        encoder.writeObject(port);
        encoder.writeObject("161");
        encoder.writeObject("1");
        encoder.writeObject("public");
        encoder.writeObject("private");
        for (int i = 0; i < 8; i++) {
            encoder.writeObject("127.0.0." + (i + 1));
        }
        for (int i = 0; i < 8; i++) {
            encoder.writeObject("Unit " + i);
        }
        for (int i = 0; i < 8; i++) {
            encoder.writeObject(Boolean.TRUE);
        }
        encoder.writeObject(new int[] {10, 10, 10, 10, 10, 10, 10, 10});
        encoder.close();
    }

    private static void startUnit(String port, String state, String log) throws Exception {
        // The script path is resolved from the basedir property, or from ../.. relative to the
        // working directory when that property is unset; units 0 to 7 are served from the given
        // state file and logged to the given log.
        String script = new File(System.getProperty("basedir", "../.."), "stubs/irms-unit/irms_unit.py").getAbsolutePath();
        start("python3", script, dir.resolve(port).toString(), "--units", "0-7",
                "--state", dir.resolve(state).toString(), "--log", dir.resolve(log).toString());
    }

    private static void start(String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        // Output and errors of each process go to one file named after the command's base name and
        // the process count, such as socat0.out and python31.out for the first two started.
        builder.redirectOutput(dir.resolve(new File(command[0]).getName() + processes.size() + ".out").toFile());
        processes.add(builder.start());
    }

    private static String log(String name) throws Exception {
        // Reads the whole log on each call, so the waits see lines appended since the last read.
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each wait allows 30 s, long enough for processes to start and polls to complete.
        SwingSupport.waitFor(condition, 30000);
    }
}
