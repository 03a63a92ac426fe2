/*
 * Runs the alarm dispatch of UPSnmp against real local endpoints: a socat pty pair with a Python
 * modem script on one end that writes each received text to sms.txt, and a GreenMail SMTP server
 * with one login. Class setup starts these processes and the server once, and class teardown stops
 * them. Before each test, setup saves the static AlarmConfig state, the alarm log and the bytes of
 * event.log, then gives level LEVEL every action. After each test, restore puts all of it back.
 * The tests fire an alarm start, an alarm end, a direct notifyAlarm and end events in a popup
 * mode, then check the log, a marker file, the mails and the SMS file.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.smtp.auth.UsernameAuthentication;
import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import Venus.UPSnmp;
import app.config.EventLog;
import app.settings.DeviceNode;
import app.settings.SwingSupport;
import app.settings.UpsManagerFrame;

/**
 * The alarm actions of the program's AlarmConfig for an alarm of a UPS: event log line,
 * command, mail (GreenMail, with login) and SMS (the GSM modem stand-in, stubs/gsm-modem, on a
 * socat pty pair). Needs socat and python3.
 */
public class AlarmConfigTest {

    /**
     * The level given every action. It indexes the six-entry per-level arrays, so it must stay
     * within 0..5; event 1 reaches it through categories[0].
     */
    private static final int LEVEL = 3;

    /**
     * Temporary directory shared by the two pty links, the command's marker file and the modem's
     * sms.txt.
     */
    private static Path dir;
    private static Process socat;
    private static Process modem;
    /**
     * The mail code learns the server's port from the mail.smtp.port property, which
     * configureLevel sets before each test.
     */
    private static GreenMail greenMail;

    private AlarmConfig config;
    private int[] savedCategories;
    /**
     * Holds the fifteen config fields in a fixed order; restore reads them back by the same
     * indexes 0..14, so both lists must change together.
     */
    private Object[] savedFields;
    private EventLog savedLog;
    /**
     * Content of event.log before the test; assertions cut this many bytes off, or compare against
     * this length, to see only what the test appended.
     */
    private byte[] savedEvents;
    private boolean hadEvents;
    /**
     * Resolved against the working directory, where the alarm log is expected to write.
     */
    private File events = new File("event.log");

    @BeforeClass
    public static void startServers() throws Exception {
        dir = Files.createTempDirectory("gsm-modem");
        // The "app" end is later handed to the config as smsHost; the "modem" end goes to the
        // script.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("app"),
                "pty,raw,echo=0,link=" + dir.resolve("modem")).inheritIO().start();
        // socat creates the links after it starts, so the script is launched only once both paths
        // exist.
        waitFor(() -> Files.exists(dir.resolve("app")) && Files.exists(dir.resolve("modem")));
        // Without the basedir property the script path is taken relative to the parent of the
        // working directory; its arguments are the modem pty and the file it writes texts to.
        modem = new ProcessBuilder("python3", System.getProperty("basedir", "..") + "/stubs/gsm-modem/modem.py",
                dir.resolve("modem").toString(), dir.resolve("sms.txt").toString()).inheritIO().start();
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        // Login "alarms" with password "secret" is what configureLevel puts into smtpUser and
        // smtpPassword, so the mail must authenticate to be delivered.
        greenMail.setUser("ops@localhost", "alarms", "secret");
        greenMail.start();
        // as the start does with the shipped ConfigGeneral.xml: status messages in the alert window
        UPSnmp.mainFrame.setMessageMode(0);
    }

    @AfterClass
    public static void stopServers() {
        greenMail.stop();
        modem.destroy();
        socat.destroy();
    }

    @Before
    public void configureLevel() throws Exception {
        // actionHandler is shared static state, so every field changed below is undone in restore.
        config = UPSnmp.actionHandler;
        savedCategories = AlarmConfig.categories;
        savedFields = new Object[] {config.trapEnabled, config.execEnabled, config.execCommands, config.scriptEnabled,
                config.trapTargets, config.smtpHost, config.mailFrom, config.mailEnabled, config.smtpUser,
                config.smtpPassword, config.smsTargets, config.smsHost, config.smsUser, config.smsPassword,
                config.smsSender};
        savedLog = UPSnmp.alarmLog;
        hadEvents = events.exists();
        savedEvents = hadEvents ? Files.readAllBytes(events.toPath()) : new byte[0];
        // When no log exists, one is created for the test; restore stops whichever log is current
        // and puts back the saved one, which may be null.
        if (UPSnmp.alarmLog == null) {
            UPSnmp.alarmLog = new EventLog("", UpsManagerFrame.eventPanel);
        }
        System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));

        // event 1 starts at LEVEL, ends at level 0; LEVEL has every action, level 0 none
        AlarmConfig.categories = new int[53];
        AlarmConfig.categories[0] = LEVEL;
        // Fresh six-entry arrays replace the saved ones; everything stays false or null except at
        // LEVEL.
        config.trapEnabled = new boolean[6];
        config.execEnabled = new boolean[6];
        config.scriptEnabled = new boolean[6];
        config.execCommands = new String[6];
        config.trapTargets = new Vector[6];
        config.smsTargets = new Vector[6];
        // Every level gets its own recipient list, empty except at LEVEL.
        for (int i = 0; i < 6; i++) {
            config.trapTargets[i] = new Vector();
            config.smsTargets[i] = new Vector();
        }
        config.trapEnabled[LEVEL] = true;
        config.execEnabled[LEVEL] = true;
        // The command creates a marker file that the first test polls for.
        config.execCommands[LEVEL] = "touch " + dir.resolve("command-ran");
        // The mail recipient is the GreenMail user, so the delivery can be counted.
        config.trapTargets[LEVEL].add("ops@localhost");
        config.smtpHost = "127.0.0.1";
        config.mailFrom = "ups@localhost";
        config.mailEnabled = true;
        config.smtpUser = "alarms";
        config.smtpPassword = "secret";
        config.smsTargets[LEVEL].add("+390000001");
        // For SMS the "host" is the pty path, not a network address.
        config.smsHost = dir.resolve("app").toString();
        config.smsUser = "";
        config.smsPassword = "AT+CMGF=1";
        config.smsSender = "AT+CMGS=";
    }

    @After
    public void restore() throws Exception {
        AlarmConfig.categories = savedCategories;
        config.trapEnabled = (boolean[]) savedFields[0];
        config.execEnabled = (boolean[]) savedFields[1];
        config.execCommands = (String[]) savedFields[2];
        config.scriptEnabled = (boolean[]) savedFields[3];
        config.trapTargets = (Vector[]) savedFields[4];
        config.smtpHost = (String) savedFields[5];
        config.mailFrom = (String) savedFields[6];
        // The Boolean cast unboxes the saved value back into the field.
        config.mailEnabled = (Boolean) savedFields[7];
        config.smtpUser = (String) savedFields[8];
        config.smtpPassword = (String) savedFields[9];
        config.smsTargets = (Vector[]) savedFields[10];
        config.smsHost = (String) savedFields[11];
        config.smsUser = (String) savedFields[12];
        config.smsPassword = (String) savedFields[13];
        config.smsSender = (String) savedFields[14];
        UPSnmp.alarmLog.stop();
        UPSnmp.alarmLog = savedLog;
        // event.log is restored byte for byte, or removed when the test created it.
        if (hadEvents) {
            Files.write(events.toPath(), savedEvents);
        } else {
            events.delete();
        }
        System.clearProperty("mail.smtp.port");
    }

    private DeviceNode ups() {
        return new DeviceNode("UPS 1", "127.0.0.1", 161, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", 0);
    }

    @Test
    public void configuredLevelRunsLogCommandMailAndSms() throws Exception {
        UPSnmp.runAlarmAction(ups(), 1, false);

        // Cutting at the saved byte count assumes single-byte characters in the file.
        String log = new String(Files.readAllBytes(events.toPath())).substring(savedEvents.length);
        // Eight characters: "+" (1), a tab (1), "Major" (5) and a tab (1).
        assertEquals("+\tMajor\t", log.substring(0, 8));
        assertTrue(log, log.endsWith("\tUPS 1\tBattery bad\n"));
        // The command runs asynchronously, so the marker is polled for up to 10 seconds.
        waitFor(() -> Files.exists(dir.resolve("command-ran")));
        assertEquals(1, greenMail.getReceivedMessages().length);
        assertEquals("UPS alarm", greenMail.getReceivedMessages()[0].getSubject());
        // The mail body separates lines with CRLF, while the SMS file at the next check shows line
        // breaks as literal backslash-n.
        String body = new String(greenMail.getReceivedMessages()[0].getRawInputStream().readAllBytes());
        assertTrue(body, body.contains("Battery bad\r\nDevice:\r\nUPS 1/127.0.0.1"));
        assertEquals("+390000001\tThe following alarm occurred: Battery bad\\nDevice:\\nUPS 1/127.0.0.1\n",
                new String(Files.readAllBytes(dir.resolve("sms.txt"))));
    }

    @Test
    public void unconfiguredLevelRunsNoAction() throws Exception {
        int mails = greenMail.getReceivedMessages().length;
        // Leftovers from another test are removed first, so their presence afterward can only come
        // from this call.
        Files.deleteIfExists(dir.resolve("command-ran"));
        Files.deleteIfExists(dir.resolve("sms.txt"));

        UPSnmp.runAlarmEnd(ups(), 1);

        // Nothing can be awaited when no action should run, so a fixed pause gives any wrongly
        // started action time to show.
        Thread.sleep(500);
        // An unchanged length means no line was appended to event.log.
        assertEquals(savedEvents.length, events.exists() ? events.length() : 0);
        assertTrue(!Files.exists(dir.resolve("command-ran")));
        assertEquals(mails, greenMail.getReceivedMessages().length);
        assertTrue(!Files.exists(dir.resolve("sms.txt")));
    }

    /** The licence notices mail (with the login) and text the recipients of their level and write the event log. */
    @Test
    public void licenceNoticeMailsAndTextsTheLevelsRecipients() throws Exception {
        int mails = greenMail.getReceivedMessages().length;
        Files.deleteIfExists(dir.resolve("sms.txt"));
        Vector<String> logins = new Vector<String>();
        MessageDeliveryHandler deliver = greenMail.getUserManager().getMessageDeliveryHandler();
        // Wraps delivery to record the login each message arrived with, then hands it on
        // unchanged.
        greenMail.getUserManager().setMessageDeliveryHandler((message, to) -> {
            logins.add(((UsernameAuthentication) message.getAuthenticationState()).getUsername());
            return deliver.handle(message, to);
        });
        try {
            config.notifyAlarm(LEVEL, UPSnmp.mainFrame, "The license has expired.");
        } finally {
            // The original handler is put back even if notifyAlarm throws, so later tests deliver
            // normally.
            greenMail.getUserManager().setMessageDeliveryHandler(deliver);
        }

        assertTrue(new String(Files.readAllBytes(events.toPath())).endsWith("\tThe license has expired.\n"));
        // Exactly one delivery was made, authenticated as "alarms".
        assertEquals("[alarms]", logins.toString());
        assertEquals(mails + 1, greenMail.getReceivedMessages().length);
        // The new message sits at the old count's index; its subject differs from the alarm-start
        // mail's.
        assertEquals("UPS alarm notification", greenMail.getReceivedMessages()[mails].getSubject());
        waitFor(() -> Files.exists(dir.resolve("sms.txt")));
        assertEquals("+390000001\tThe license has expired.\n", new String(Files.readAllBytes(dir.resolve("sms.txt"))));
    }

    /** An end event reaches the status message only while popup-always is set. */
    @Test
    public void endEventShownOnlyWhilePopupAlways() throws Exception {
        boolean saved = UpsManagerFrame.pendingRefresh;
        // Mode 0, as set in startServers, is restored in the finally block.
        UPSnmp.mainFrame.setMessageMode(2);
        try {
            String end = "UPS 1 " + java.util.ResourceBundle.getBundle("i18n/ManagerBundle").getString("endevent") + " "
                    + AlarmConfig.eventNames[0];
            // SwingSupport.messages keeps earlier messages too, so occurrences are counted from
            // here.
            int before = java.util.Collections.frequency(SwingSupport.messages(), end);
            UpsManagerFrame.pendingRefresh = false;
            // Two end events are fired, one with pendingRefresh false and one with it true, and
            // exactly one message is expected from the pair.
            UPSnmp.runAlarmEnd(ups(), 1);
            UpsManagerFrame.pendingRefresh = true;
            UPSnmp.runAlarmEnd(ups(), 1);
            waitFor(() -> java.util.Collections.frequency(SwingSupport.messages(), end) > before);
            // After the first message appears, a short wait gives a second one time to arrive
            // before the exact count is checked.
            Thread.sleep(300);
            assertEquals(before + 1, java.util.Collections.frequency(SwingSupport.messages(), end));
        } finally {
            UpsManagerFrame.pendingRefresh = saved;
            UPSnmp.mainFrame.setMessageMode(0);
            // Closes any TrapDialog windows the popups opened, on the event thread.
            SwingSupport.onEdt(() -> {
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    if (w instanceof app.settings.TrapDialog) {
                        w.dispose();
                    }
                }
            });
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        SwingSupport.waitFor(condition, 10000);
    }
}
