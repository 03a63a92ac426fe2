/*
 * Holds the per-category notification settings for UPS alarms and sends the notifications when an
 * event or alarm is reported. The constructor first fills the static categories table, which maps
 * each event code to one of six alarm categories and is shared by every instance. It then lets
 * several settings panels fill the public fields and finally reads a threshold table from
 * ConfigIRMS.xml. notifyEvent turns an event code into text and a category, then, as that
 * category's flags say, writes the alarm log, runs a command, plays an audio file, mails each
 * address and texts each number. notifyAlarm mails and texts a category's targets directly, and
 * severityOf ranks an event code by its category.
 */
package app.ui;

import Venus.UPSnmp;

import app.config.Mp3Player;
import app.config.SmsSender;
import app.mail.MailSender;
import app.pdu.ConfigStore;
import app.settings.AlarmPanel;
import app.settings.DeviceNode;
import app.settings.EmailSettingsPanel;
import app.settings.LogPanel;
import app.settings.ScriptPanel;
import app.settings.SmsPanel;
import app.settings.SoundConfigPanel;
import app.settings.UpsManagerFrame;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

public final class AlarmConfig {
    /**
     * Maps event code to category index; each value indexes alarmNames and every per-category
     * array below. Static, so each new instance replaces the table for all of them.
     */
    public static int[] categories;
    /**
     * Per category, the mail addresses; notifyEvent and notifyAlarm cast every element to String.
     */
    public Vector[] trapTargets;
    public String smtpHost;
    public String mailFrom;
    /**
     * Per category, the phone numbers for SMS, also cast to String when sent.
     */
    public Vector[] smsTargets;
    public String smsHost;
    public String smsUser;
    public String smsPassword;
    public String smsSender;
    /**
     * Per category: when set, notifyEvent writes log lines and an alarm log entry for the event.
     */
    public boolean[] trapEnabled;
    /**
     * Per category: when set, notifyEvent runs the execCommands entry for that category.
     */
    public boolean[] execEnabled;
    /**
     * Per category: when set, notifyEvent plays the file at the scriptPaths entry for that
     * category.
     */
    public boolean[] scriptEnabled;
    public String[] execCommands;
    public String[] scriptPaths;
    /**
     * Appended, followed by a period, to the end of each event mail body.
     */
    private String upsName;
    /**
     * Chooses the MailSender overload that also passes smtpUser and smtpPassword.
     */
    public boolean mailEnabled;
    public String smtpUser;
    public String smtpPassword;

    /**
     * Order matters: categories is loaded before the panels fill the fields, and loadConfig runs
     * last, so a failure there leaves the notification settings already in place.
     */
    public AlarmConfig(final String upsName, final ConfigStore configStore) {
        this.upsName = upsName;
        AlarmConfig.categories = AlarmPanel.loadAlarms();
        EmailSettingsPanel.loadSettings(this);
        SmsPanel.loadSettings(this);
        ScriptPanel.loadConfig(this);
        SoundConfigPanel.loadSettings(this);
        LogPanel.loadConfig(this);
        loadConfig(configStore);
    }

    /**
     * Six labels indexed by category, so every value in categories must lie in 0..5 for the alarm
     * log call.
     */
    public static final String[] alarmNames = {ResourceBundle.getBundle("i18n/ups").getString("alarml1"), ResourceBundle.getBundle("i18n/ups").getString("alarml2"), ResourceBundle.getBundle("i18n/ups").getString("alarml3"), ResourceBundle.getBundle("i18n/ups").getString("alarml4"), ResourceBundle.getBundle("i18n/ups").getString("alarml5"), ResourceBundle.getBundle("i18n/ups").getString("alarml6")};
    /**
     * Twenty-nine labels. notifyEvent reads them at n / 2 for ordinary codes and at n - 24 when
     * its flag is set, so ordinary codes run up to 57 and flagged ones from 24 to 52.
     */
    public static final String[] eventNames = {ResourceBundle.getBundle("i18n/ManagerBundle").getString("batbad"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("onbat"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("lowbat"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("depbat"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("tembad"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("inbad"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("outbad"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("outoverload"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("onbpass"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("bypbad"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("outoffar"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("upsoffar"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("chfail"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("upsoutf"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("upssoff"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("fanfal"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("fusefal"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("genfau"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("diatestfal"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("commlost"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("awapow"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("shutpen"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("shuimm"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("test"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("irmsoverload"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("irmsblackout"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("devicecommlost"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("devicecommrest"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("mainteinance")};

    /**
     * n is the event code and indexes categories; b selects the direct label lookup. Each action
     * is chosen separately from the category's flags and target lists, in a fixed order: status
     * line, alarm log, command, audio, mail, SMS.
     */
    public final void notifyEvent(final DeviceNode snmpTarget, final int n, final UpsManagerFrame upsManagerFrame, final boolean b) {
        // odd event codes mark the end of the event with the same index
        final int ending = ((n % 2 == 1) ? 1 : 0);
        // Example: n = 7 with b false gives ending 1 and the label at index 3 prefixed with the
        // endevent text; n = 30 with b true gives the label at index 6 with no prefix, while
        // ending still follows the parity of n.
        final String eventText = b ? eventNames[n - 24] : (ending != 0 ? (ResourceBundle.getBundle("i18n/ManagerBundle").getString("endevent") + " " + eventNames[n / 2]) : eventNames[n / 2]);
        // Start events always reach the status line; end events only while
        // UpsManagerFrame.pendingRefresh is set.
        if (UpsManagerFrame.pendingRefresh || ending == 0) {
            UPSnmp.showStatus(snmpTarget.host, snmpTarget.toString() + " " + eventText);
        }
        if (trapEnabled[categories[n]]) {
            upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
            upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap17"));
            // The first argument is true for a start and false for an end event.
            UPSnmp.alarmLog.log(ending == 0, alarmNames[categories[n]], snmpTarget.getUserObject().toString(), eventText);
        }
        if (execEnabled[categories[n]]) {
            upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
            upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap18"));
            try {
                // The command is started and not waited for; any failure to start it is swallowed,
                // so nothing further is logged.
                Runtime.getRuntime().exec(execCommands[categories[n]]);
            }
            catch (Exception ex) {
            }
        }
        if (scriptEnabled[categories[n]]) {
            upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
            upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap18"));
            try {
                // Playback errors are swallowed as well; the log line above is written either way.
                new Mp3Player().play(scriptPaths[categories[n]]);
            }
            catch (Exception ex2) {
            }
        }
        // Each address gets its own log line and mail. The body is the trap21 text, the event
        // text, trap22, then device name and host, and upsName after blank lines.
        for (final Object trapTarget : trapTargets[categories[n]]) {
            final String address = (String) trapTarget;
            upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
            upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap19") + " " + address);
            if (mailEnabled) {
                MailSender.send(smtpHost, mailFrom, address, ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap20"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap21") + "\n" + eventText + "\n" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap22") + "\n" + snmpTarget.getUserObject().toString() + "/" + snmpTarget.host + "\n\n\n" + upsName + ".", smtpUser, smtpPassword);
            }
            else {
                MailSender.send(smtpHost, mailFrom, address, ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap20"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap21") + "\n" + eventText + "\n" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap22") + "\n" + snmpTarget.getUserObject().toString() + "/" + snmpTarget.host + "\n\n\n" + upsName + ".");
            }
        }
        // The SMS text carries the event and device but not upsName; each number gets its own send
        // after its own log line.
        for (final Object smsTarget : smsTargets[categories[n]]) {
            final String number = (String) smsTarget;
            upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
            upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap28") + " " + number);
            SmsSender.send(smsHost, smsUser, smsPassword, smsSender, number, ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap21") + " " + eventText + "\n" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap22") + "\n" + snmpTarget.getUserObject().toString() + "/" + snmpTarget.host);
        }
    }

    /**
     * Ranks an event code by its category: categories 0 and 1 give 3, category 2 gives 2 and any
     * higher one gives 1. Example: categories[n] = 4 returns 1.
     */
    public static int severityOf(final int n) {
        final int category;
        if ((category = AlarmConfig.categories[n]) < 2) {
            return 3;
        }
        if (category == 2) {
            return 2;
        }
        return 1;
    }

    /**
     * Here n is a category index used directly. Mail goes out with the SMTP credentials when
     * mailEnabled is set, as in notifyEvent.
     */
    public final void notifyAlarm(final int n, final UpsManagerFrame upsManagerFrame, final String s) {
        // Unlike notifyEvent, no enable flag is checked: the log lines and the alarm log entry are
        // always written, as a start entry with blank name and device.
        upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
        upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap17"));
        UPSnmp.alarmLog.log(true, " ", " ", s);
        for (final Object trapTarget : trapTargets[n]) {
            final String address = (String) trapTarget;
            upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
            upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap19") + " " + address);
            if (mailEnabled) {
                // The subject is a fixed literal here, not a bundle entry, and the body is s
                // unchanged.
                MailSender.send(smtpHost, mailFrom, address, "UPS alarm notification", s, smtpUser, smtpPassword);
            }
            else {
                MailSender.send(smtpHost, mailFrom, address, "UPS alarm notification", s);
            }
        }
        for (final Object smsTarget : smsTargets[n]) {
            final String number = (String) smsTarget;
            upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
            upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap28") + " " + number);
            // The SMS text is also s unchanged.
            SmsSender.send(smsHost, smsUser, smsPassword, smsSender, number, s);
        }
    }

    /**
     * Reads the config file from the working directory. Any failure is printed and skipped,
     * leaving ampereThresholds unchanged and configStore not loaded.
     */
    private static void loadConfig(final ConfigStore configStore) {
        try {
            // skip the leading entries of the config file; the next one holds the category table
            final XMLDecoder xmlDecoder;
            (xmlDecoder = new XMLDecoder(new BufferedInputStream(new FileInputStream("ConfigIRMS.xml")))).readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            xmlDecoder.readObject();
            // Thirty objects are discarded above, so the table is the thirty-first; a different
            // type makes the cast throw, which the catch below handles.
            ConfigStore.ampereThresholds = (int[]) xmlDecoder.readObject();
            int i = 0;
            // The table needs at least eight entries, or this loop throws and configStore.load is
            // skipped.
            while (i < 8) {
                System.out.println(ConfigStore.ampereThresholds[i]);
                ++i;
            }
            // Runs only after ampereThresholds is set, so load can rely on it.
            configStore.load();
        }
        catch (Exception ex) {
            // The exception is only printed; the constructor still returns normally.
            ex.printStackTrace();
        }
    }
}
