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

    private static final String[] FILES = {"jupsmon.ini", "ConfigEmail.xml"};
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
        ini.setInt("System", "autowalk", 2 * 86400000);
        ini.setInt("System", "delay", 9);
        ini.save("jupsmon.ini", " Multi-platform section");

        AutoWalkPanel page = new AutoWalkPanel();
        page.reset();
        assertEquals(2, page.dailyDaysSpinner.getValue());
        assertTrue(page.dailyDaysSpinner.isEnabled());
        page.dailyDaysSpinner.setValue(30);
        page.refresh();
        assertEquals("2592000000", new IniFile("jupsmon.ini").getValue("System", "autowalk"));
        assertEquals("9", new IniFile("jupsmon.ini").getValue("System", "delay"));

        AutoWalkPanel reopened = new AutoWalkPanel();
        reopened.reset();
        assertEquals(30, reopened.dailyDaysSpinner.getValue());
        assertTrue(!reopened.weeklyMinutesSpinner.isEnabled());
    }

    /**
     * The page shows the saved mail settings and OK saves what it shows, and puts all of it,
     * the login too, into the live alarm settings.
     */
    @Test
    public void emailPageSavesWhatItShowsAndUpdatesTheLiveLogin() throws Exception {
        Vector[] recipients = new Vector[6];
        for (int i = 0; i < recipients.length; i++) {
            recipients[i] = new Vector();
        }
        recipients[2].add("ops@example.org");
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

        XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream("ConfigEmail.xml")));
        assertEquals("[ops@example.org]", ((Vector[]) decoder.readObject())[2].toString());
        assertEquals("mail.example.org", decoder.readObject());
        assertEquals("ups@example.org", decoder.readObject());
        assertEquals(Boolean.TRUE, decoder.readObject());
        assertEquals("alarms", decoder.readObject());
        assertEquals("secret", decoder.readObject());
        decoder.close();
    }
}
