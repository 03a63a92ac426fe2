/*
 * Checks the preference pages against the files they store in the working directory. Each page is
 * driven the way the dialog drives it: reset loads the stored values into the form, and refresh
 * saves the form and updates the live AlarmConfig. Most tests write a store file by hand, then
 * read back the ini values or XMLEncoder objects, in the order each page reads them. The Test
 * buttons are checked against outside services: a GreenMail SMTP server, a shell command, and a
 * modem script on a socat pty pair. The eight files in FILES are copied before each test and
 * written back after it, so every test starts from the same stores.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.config.IniFile;
import app.pdu.ConfigStore;
import app.ui.AlarmConfig;

/**
 * Preference pages against their stores in the working directory: an ini page (Auto walk,
 * jupsmon.ini) and an XML page (Email, ConfigEmail.xml).
 */
public class PreferencePagesTest {

    /**
     * readAllBytes throws on a missing file, so all eight files must be present before any test
     * runs.
     */
    private static final String[] FILES = {"jupsmon.ini", "ConfigEmail.xml", "ConfigGeneral.xml", "ConfigAlarm.xml",
            "ConfigSMS.xml", "ConfigScript.xml", "ConfigSound.xml", "ConfigLog.xml"};
    /**
     * There is one slot per name in FILES, filled by keepFiles and written back by restoreFiles at
     * the same index.
     */
    private byte[][] saved = new byte[FILES.length][];

    @Before
    public void keepFiles() throws Exception {
        for (int i = 0; i < FILES.length; i++) {
            saved[i] = Files.readAllBytes(new File(FILES[i]).toPath());
        }
    }

    @After
    public void restoreFiles() throws Exception {
        for (int i = 0; i < FILES.length; i++) {
            Files.write(new File(FILES[i]).toPath(), saved[i]);
        }
    }

    /** A daily interval of 30 days (beyond int milliseconds) survives save and reload. */
    @Test
    public void autoWalkPageSavesAndReloadsAnIntervalOfDays() throws Exception {
        IniFile ini = new IniFile("jupsmon.ini");
        // 86400000 ms is one day, so this stores an interval of two days.
        ini.setValue("System", "autowalk", 2 * 86400000);
        ini.setValue("System", "delay", 9);
        // The second argument is the header comment written at the top of the file.
        ini.save("jupsmon.ini", " Multi-platform section");

        AutoWalkPanel page = new AutoWalkPanel();
        page.reset();
        // reset turns 172800000 ms back into 2 days and turns on the daily spinner.
        assertEquals(2, page.dailyDaysSpinner.getValue());
        assertTrue(page.dailyDaysSpinner.isEnabled());
        page.dailyDaysSpinner.setValue(30);
        // 30 × 86400000 = 2592000000, which is above Integer.MAX_VALUE (2147483647). So the saved
        // text below shows that the value went through as a long and did not wrap.
        page.refresh();
        assertEquals("2592000000", new IniFile("jupsmon.ini").getValue("System", "autowalk"));
        // refresh must write back the delay it did not change as well.
        assertEquals("9", new IniFile("jupsmon.ini").getValue("System", "delay"));

        AutoWalkPanel reopened = new AutoWalkPanel();
        reopened.reset();
        assertEquals(30, reopened.dailyDaysSpinner.getValue());
        // With a daily interval loaded, the weekly minutes spinner must be turned off.
        assertTrue(!reopened.weeklyMinutesSpinner.isEnabled());
    }

    /**
     * The page shows the saved mail settings and OK saves what it shows, and puts all of it,
     * the login too, into the live alarm settings.
     */
    @Test
    public void emailPageSavesWhatItShowsAndUpdatesTheLiveLogin() throws Exception {
        // There is one recipient list per alarm level. Only level 2 gets an address, so the check
        // below shows the index is kept.
        Vector[] recipients = new Vector[6];
        for (int i = 0; i < recipients.length; i++) {
            recipients[i] = new Vector();
        }
        recipients[2].add("ops@example.org");
        // The objects go in the order the page reads them: recipient lists, two strings, the
        // enabled flag, the login user and the password.
        XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream("ConfigEmail.xml")));
        encoder.writeObject(recipients);
        encoder.writeObject("mail.example.org");
        encoder.writeObject("ups@example.org");
        encoder.writeObject(true);
        encoder.writeObject("alarms");
        encoder.writeObject("secret");
        encoder.close();

        AlarmConfig live = new AlarmConfig("test", new ConfigStore(0));
        EmailSettingsPanel page = new EmailSettingsPanel(live);
        page.reset();
        // the live settings as an earlier login left them
        live.mailEnabled = false;
        live.smtpUser = "old";
        live.smtpPassword = "old";
        page.refresh();
        assertTrue(live.mailEnabled);
        assertEquals("alarms", live.smtpUser);
        assertEquals("secret", live.smtpPassword);

        // The file is decoded in the same order it was written, to check that refresh saved each
        // value in its slot.
        XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream("ConfigEmail.xml")));
        assertEquals("[ops@example.org]", ((Vector[]) decoder.readObject())[2].toString());
        assertEquals("mail.example.org", decoder.readObject());
        assertEquals("ups@example.org", decoder.readObject());
        assertEquals(Boolean.TRUE, decoder.readObject());
        assertEquals("alarms", decoder.readObject());
        assertEquals("secret", decoder.readObject());
        decoder.close();
    }

    /** Language and Iconset open on an ini without their keys; OK then saves the default icon theme. */
    @Test
    public void languageAndIconsetPagesOpenWithoutTheirKeys() throws Exception {
        // The ini has one section and one key, so neither the language key nor the icon theme key
        // is present.
        Files.write(new File("jupsmon.ini").toPath(), "; Java section\n[Java common]\nbrushMetal=0\n".getBytes());
        new LanguagePanel().reset();
        IconsetPanel icons = new IconsetPanel();
        icons.reset();
        // Saving with no theme stored must write the default one, checked below as clip.
        icons.refresh();
        assertEquals("clip", new IniFile("jupsmon.ini").getValue("Java common", "Icontheme"));
    }

    /** OK on a General page where no mode was chosen yet saves one, so the page loads back what it saved. */
    @Test
    public void generalPageSavesAModeBeforeOneIsChosen() throws Exception {
        GeneralConfigPanel page = new GeneralConfigPanel();
        // the "popup always" box
        SwingSupport.find(page, javax.swing.JCheckBox.class).get(1).setSelected(true);
        page.refresh();
        GeneralConfigPanel reopened = new GeneralConfigPanel();
        // The reopened page reads only the saved file, so a mode must have been written when none
        // was chosen.
        reopened.reset();
        assertTrue(SwingSupport.find(reopened, javax.swing.JCheckBox.class).get(1).isSelected());
    }

    /** The first Alarms page has the level choice in its severity column from the start. */
    @Test
    public void alarmPageHasItsSeverityEditorFromTheStart() throws Exception {
        java.lang.reflect.Field editor = AlarmPanel.class.getDeclaredField("severityEditor");
        editor.setAccessible(true);
        // The static cache is cleared first, so the page built below has to set up its own editor
        // and cannot reuse one from an earlier instance.
        editor.set(null, null);
        AlarmPanel page = new AlarmPanel(new AlarmConfig("test", new ConfigStore(0)));
        javax.swing.JTable table = SwingSupport.find(page, javax.swing.JTable.class).get(0);
        // Column 1 is the severity column, and a DefaultCellEditor there is the level choice.
        assertTrue(table.getColumnModel().getColumn(1).getCellEditor() instanceof javax.swing.DefaultCellEditor);
    }

    /**
     * Script and Sound reset while a level other than the first is shown: the form shows that
     * level, and OK saves every level's file as it was.
     */
    @Test
    public void scriptAndSoundPagesResetOnAnotherLevel() throws Exception {
        // Six levels, and only levels 0 and 1 have paths, so a value copied into the wrong level
        // would change the array read back.
        String[] paths = {"/bin/zero", "/bin/one", "", "", "", ""};
        // Level 1's flag is false, unlike level 0's, so the checkbox check below tells the two
        // levels apart.
        boolean[] flags = {true, false, false, false, false, false};
        String[] files = {"ConfigScript.xml", "ConfigSound.xml"};
        for (String file : files) {
            XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)));
            encoder.writeObject(flags);
            encoder.writeObject(paths);
            encoder.close();
        }
        AlarmConfig live = new AlarmConfig("test", new ConfigStore(0));
        for (app.ui.BasePanel page : new app.ui.BasePanel[] {new ScriptPanel(live), new SoundConfigPanel(live)}) {
            // Level 1 is selected before reset, so reset has to fill the form for the level that
            // is shown and not for level 0.
            SwingSupport.find(page, javax.swing.JComboBox.class).get(0).setSelectedIndex(1);
            page.reset();
            assertEquals("/bin/one", SwingSupport.find(page, javax.swing.JTextField.class).get(0).getText());
            assertTrue(!SwingSupport.find(page, javax.swing.JCheckBox.class).get(0).isSelected());
            // refresh saves from the form that shows level 1, and must leave level 0's path and
            // every other path as they were.
            page.refresh();
        }
        for (String file : files) {
            XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)));
            // This skips the flags array, and only the paths are compared.
            decoder.readObject();
            assertEquals(file, java.util.Arrays.asList(paths), java.util.Arrays.asList((String[]) decoder.readObject()));
            decoder.close();
        }
    }

    /** Email and SMS reset while a level other than the first is shown: the list shows that level. */
    @Test
    public void emailAndSmsPagesResetOnAnotherLevel() throws Exception {
        Vector[] recipients = new Vector[6];
        for (int i = 0; i < recipients.length; i++) {
            recipients[i] = new Vector();
        }
        recipients[0].add("first");
        recipients[1].add("second");
        // Each row gives the file name, then the objects in the order that page reads them: six
        // after the name for Email and five for SMS.
        for (Object[] file : new Object[][] {{"ConfigEmail.xml", recipients, "", "", false, "", ""},
                {"ConfigSMS.xml", recipients, "", "", "", ""}}) {
            XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream((String) file[0])));
            for (int i = 1; i < file.length; i++) {
                encoder.writeObject(file[i]);
            }
            encoder.close();
        }
        AlarmConfig live = new AlarmConfig("test", new ConfigStore(0));
        for (app.ui.BasePanel page : new app.ui.BasePanel[] {new EmailSettingsPanel(live), new SmsPanel(live)}) {
            SwingSupport.find(page, javax.swing.JComboBox.class).get(0).setSelectedIndex(1);
            page.reset();
            // Level 1's list holds only second, so finding it at index 0 shows the list was filled
            // for the level that is shown.
            assertEquals(page.getName(), "second", SwingSupport.find(page, javax.swing.JList.class).get(0).getModel().getElementAt(0));
        }
    }

    /** Email's Test button mails the recipients shown, with the login of the form. */
    @Test
    public void emailTestButtonMailsTheRecipientsShown() throws Exception {
        // A dynamic port avoids clashing with other SMTP servers on the machine.
        com.icegreen.greenmail.util.GreenMail server = new com.icegreen.greenmail.util.GreenMail(
                com.icegreen.greenmail.util.ServerSetupTest.SMTP.dynamicPort());
        // The page below uses the same login, so the server accepts the mail it sends.
        server.setUser("ops@localhost", "alarms", "secret");
        server.start();
        // The server's port goes through the mail.smtp.port system property, which is cleared in
        // finally so later tests do not pick it up.
        System.setProperty("mail.smtp.port", String.valueOf(server.getSmtp().getPort()));
        try {
            Vector[] recipients = new Vector[6];
            for (int i = 0; i < recipients.length; i++) {
                recipients[i] = new Vector();
            }
            recipients[0].add("ops@localhost");
            XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream("ConfigEmail.xml")));
            for (Object o : new Object[] {recipients, "127.0.0.1", "ups@localhost", true, "alarms", "secret"}) {
                encoder.writeObject(o);
            }
            encoder.close();
            EmailSettingsPanel page = new EmailSettingsPanel(new AlarmConfig("test", new ConfigStore(0)));
            page.reset();
            SwingSupport.button(page, java.util.ResourceBundle.getBundle("i18n/ups").getString("test1")).doClick();
            // The checks follow doClick with no wait, so the mail must be sent before the click
            // returns.
            assertEquals(1, server.getReceivedMessages().length);
            assertEquals("Test", server.getReceivedMessages()[0].getSubject());
        } finally {
            System.clearProperty("mail.smtp.port");
            server.stop();
        }
    }

    /** Script's Test button runs the command shown. */
    @Test
    public void scriptTestButtonRunsTheCommand() throws Exception {
        // Only the directory is created, and the file inside it exists only once the command has
        // run.
        final File ran = new File(Files.createTempDirectory("script").toFile(), "ran");
        try {
            ScriptPanel page = new ScriptPanel(new AlarmConfig("test", new ConfigStore(0)));
            SwingSupport.find(page, javax.swing.JTextField.class).get(0).setText("touch " + ran.getPath());
            SwingSupport.button(page, java.util.ResourceBundle.getBundle("i18n/ups").getString("test1")).doClick();
            // The command may run in the background, so the test polls for the file for up to five
            // seconds.
            SwingSupport.waitFor(() -> ran.exists(), 5000);
        } finally {
            ran.delete();
            // The directory can be deleted only after the file inside it is gone.
            ran.getParentFile().delete();
        }
    }

    /**
     * Options › Preferences shows the 14 pages with what is saved; OK saves what they show, so a
     * second OK in the reopened window writes the same files.
     */
    @Test
    public void preferencesOkSavesWhatEveryPageShows() throws Exception {
        app.ui.UserAccount oldAccount = UpsManagerFrame.account;
        // The account is set here and restored in finally, so later tests get the account they had
        // before.
        Venus.UPSnmp.mainFrame.setListener(new app.ui.UserAccount("admin", "", true));
        try {
            byte[][] first = new byte[FILES.length][];
            // The first round records what OK writes, and the second round must write the same
            // bytes.
            for (int round = 0; round < 2; round++) {
                for (String name : FILES) {
                    // A modification time of 0 lets the check below show that each file was
                    // written again.
                    new File(name).setLastModified(0);
                }
                // invokeLater is used because the menu item opens a modal dialog, and
                // invokeAndWait would block until the dialog closed.
                javax.swing.SwingUtilities.invokeLater(() -> SwingSupport.button(Venus.UPSnmp.mainFrame.getJMenuBar(),
                        java.util.ResourceBundle.getBundle("i18n/ManagerBundle").getString("preferences...")).doClick());
                final app.ui.PreferenceDialog[] shown = new app.ui.PreferenceDialog[1];
                SwingSupport.waitFor(() -> {
                    for (java.awt.Window w : java.awt.Window.getWindows()) {
                        if (w instanceof app.ui.PreferenceDialog && w.isShowing()) {
                            shown[0] = (app.ui.PreferenceDialog) w;
                        }
                    }
                    return shown[0] != null;
                }, 10000);
                assertEquals(14, SwingSupport.find(shown[0], javax.swing.JList.class).get(0).getModel().getSize());
                // OK, and the notices the pages show while saving
                String notice = SwingSupport.answerMessage(() -> SwingSupport.button(shown[0].getContentPane(),
                        java.util.ResourceBundle.getBundle("i18n/ManagerBundle").getString("OK")).doClick(), 5000);
                // Each page may show its own notice while saving, so boxes are closed until none
                // opens within a second.
                while (notice != null) {
                    notice = SwingSupport.answerMessage(null, 1000);
                }
                SwingSupport.waitFor(() -> !shown[0].isShowing(), 5000);
                SwingSupport.onEdt(() -> shown[0].dispose());
                for (int i = 0; i < FILES.length; i++) {
                    assertTrue(FILES[i], new File(FILES[i]).lastModified() > 0);
                    byte[] now = Files.readAllBytes(new File(FILES[i]).toPath());
                    if (round == 0) {
                        first[i] = now;
                    } else {
                        // Equal text shows that reopening and saving round-trips every page's file
                        // unchanged.
                        assertEquals(FILES[i], new String(first[i]), new String(now));
                    }
                }
            }
        } finally {
            UpsManagerFrame.account = oldAccount;
        }
    }

    /**
     * SMS's Test button texts the recipients shown through the modem on the chosen port (the GSM
     * modem stand-in, stubs/gsm-modem, on a socat pty pair; the machine lists the pty as a port).
     */
    @Test
    public void smsTestButtonTextsTheRecipientsShown() throws Exception {
        java.nio.file.Path dir = Files.createTempDirectory("gsm-modem");
        // socat links two ptys: the page writes to app, and the modem script listens on modem.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("app"),
                "pty,raw,echo=0,link=" + dir.resolve("modem")).inheritIO().start();
        Process modem = null;
        try {
            // The links appear only once socat is running, so the test waits before it starts the
            // script.
            SwingSupport.waitFor(() -> Files.exists(dir.resolve("app")) && Files.exists(dir.resolve("modem")), 10000);
            // The basedir property gives the project root, and .. is used when it is not set. The
            // script writes the texts it receives to sms.txt.
            modem = new ProcessBuilder("python3", System.getProperty("basedir", "..") + "/stubs/gsm-modem/modem.py",
                    dir.resolve("modem").toString(), dir.resolve("sms.txt").toString()).inheritIO().start();
            Vector[] recipients = new Vector[6];
            for (int i = 0; i < recipients.length; i++) {
                recipients[i] = new Vector();
            }
            recipients[0].add("+390000002");
            XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream("ConfigSMS.xml")));
            // The objects are the recipient lists, the port path, an empty string and the two
            // modem command strings, in the order the page reads them.
            for (Object o : new Object[] {recipients, dir.resolve("app").toString(), "", "AT+CMGF=1", "AT+CMGS="}) {
                encoder.writeObject(o);
            }
            encoder.close();
            SmsPanel page = new SmsPanel(new AlarmConfig("test", new ConfigStore(0)));
            ((javax.swing.JComboBox) SwingSupport.field(page, "gmsPort")).addItem(dir.resolve("app").toString());
            page.reset();
            SwingSupport.button(page, java.util.ResourceBundle.getBundle("i18n/ups").getString("test1")).doClick();
            SwingSupport.waitFor(() -> Files.exists(dir.resolve("sms.txt")), 10000);
            // The script records each text as the number, a tab and the message, ending in a
            // newline.
            assertEquals("+390000002\tTest message from PowerNETGuard\n", new String(Files.readAllBytes(dir.resolve("sms.txt"))));
        } finally {
            // The modem may not have started if the wait for the links failed, so it is destroyed
            // only when it exists.
            if (modem != null) {
                modem.destroy();
            }
            socat.destroy();
        }
    }
}
