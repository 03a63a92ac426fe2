package app.ui;

import Venus.UPSnmp;

import app.config.EventLog;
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

/**
 * Per-UPS notification settings. Arrays indexed by category choose what each event triggers: log,
 * command, sound, mail or SMS.
 */
public final class AlarmConfig {
    /**
     * Static, so building any instance replaces the event-to-category table for all of them.
     */
    public static int[] categories;
    public Vector[] trapTargets;
    public String smtpHost;
    public String mailFrom;
    public Vector[] smsTargets;
    public String smsHost;
    public String smsUser;
    public String smsPassword;
    public String smsSender;
    public boolean[] trapEnabled;
    public boolean[] execEnabled;
    public boolean[] scriptEnabled;
    public String[] execCommands;
    public String[] scriptPaths;
    private String upsName;
    public boolean mailEnabled;
    public String smtpUser;
    public String smtpPassword;

    public AlarmConfig(final String upsName, final ConfigStore configStore) {
        this.upsName = upsName;
        final ConfigStore configStore2 = configStore;
        final AlarmConfig alarmConfig = this;
        // Loading order matters: categories must be set before the panels fill the per-category
        // arrays they index.
        AlarmConfig.categories = AlarmPanel.loadAlarms();
        EmailSettingsPanel.loadSettings(alarmConfig);
        SmsPanel.loadSettings(alarmConfig);
        ScriptPanel.loadConfig(alarmConfig);
        SoundConfigPanel.loadSettings(alarmConfig);
        LogPanel.loadConfig(alarmConfig);
        loadConfig(configStore2);
    }

    public static final String[] alarmNames = {ResourceBundle.getBundle("i18n/ups").getString("alarml1"), ResourceBundle.getBundle("i18n/ups").getString("alarml2"), ResourceBundle.getBundle("i18n/ups").getString("alarml3"), ResourceBundle.getBundle("i18n/ups").getString("alarml4"), ResourceBundle.getBundle("i18n/ups").getString("alarml5"), ResourceBundle.getBundle("i18n/ups").getString("alarml6")};
    public static final String[] eventNames = {ResourceBundle.getBundle("i18n/ManagerBundle").getString("batbad"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("onbat"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("lowbat"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("depbat"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("tembad"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("inbad"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("outbad"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("outoverload"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("onbpass"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("bypbad"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("outoffar"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("upsoffar"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("chfail"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("upsoutf"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("upssoff"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("fanfal"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("fusefal"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("genfau"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("diatestfal"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("commlost"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("awapow"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("shutpen"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("shuimm"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("test"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("irmsoverload"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("irmsblackout"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("devicecommlost"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("devicecommrest"), ResourceBundle.getBundle("i18n/ManagerBundle").getString("mainteinance")};

    /**
     * When b is set, n is offset by 24 into eventNames. Otherwise n/2 picks the name; for example,
     * n=3 is the end of event 1.
     */
    public final void notifyEvent(final DeviceNode snmpTarget, final int n, final UpsManagerFrame upsManagerFrame, final boolean b) {
        // odd event codes mark the end of the event with the same index
        final int n2 = ((n % 2 == 1) ? 1 : 0);
        final String s = b ? eventNames[n - 24] : (n2 != 0 ? (ResourceBundle.getBundle("i18n/ManagerBundle").getString("endevent") + " " + eventNames[n / 2]) : eventNames[n / 2]);
        // Start events always reach the status line; end events reach it only while pendingRefresh
        // is set.
        if (UpsManagerFrame.pendingRefresh || n2 == 0) {
            UPSnmp.showStatus(snmpTarget.host, snmpTarget.toString() + " " + s);
        }
        // The category arrays are indexed by categories[n], not n, so categories must cover every
        // event code passed in.
        if (trapEnabled[categories[n]]) {
            upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
            upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap17"));
            final EventLog alarmLog = UPSnmp.alarmLog;
            final String s2 = alarmNames[categories[n]];
            final DeviceNode snmpTarget2 = snmpTarget;
            alarmLog.log(n2 == 0, s2, snmpTarget2.getUserObject().toString(), s);
        }
        if (execEnabled[categories[n]]) {
            upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
            upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap18"));
            try {
                // Errors from the command are ignored; its process and output are neither awaited
                // nor read.
                Runtime.getRuntime().exec(execCommands[categories[n]]);
            }
            catch (Exception ex) {
            }
        }
        if (scriptEnabled[categories[n]]) {
            upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
            upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap18"));
            try {
                // Playback runs on the calling thread, and any failure is silently dropped.
                new Mp3Player().play(scriptPaths[categories[n]]);
            }
            catch (Exception ex2) {
            }
        }
        for (final Object trapTarget : trapTargets[categories[n]]) {
            final String s3 = (String) trapTarget;
            upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
            upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap19") + " " + s3);
            // With mailEnabled set the SMTP credentials are passed; otherwise the same body is
            // sent with the overload that takes none.
            if (mailEnabled) {
                final String smtpHost = this.smtpHost;
                final String mailFrom = this.mailFrom;
                final String s4 = s3;
                final String string = ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap20");
                final String s5 = ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap21") + "\n" + s + "\n" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap22") + "\n";
                final DeviceNode snmpTarget3 = snmpTarget;
                MailSender.send(smtpHost, mailFrom, s4, string, s5 + snmpTarget3.getUserObject().toString() + "/" + snmpTarget.host + "\n\n\n" + upsName + ".", smtpUser, smtpPassword);
            }
            else {
                final String smtpHost2 = this.smtpHost;
                final String mailFrom2 = this.mailFrom;
                final String s6 = s3;
                final String string2 = ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap20");
                final String string3 = ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap21");
                final String string4 = "\n";
                final String s7 = s;
                final String s8 = "\n";
                final String string5 = ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap22");
                final String s9 = "\n";
                final DeviceNode snmpTarget4 = snmpTarget;
                MailSender.send(smtpHost2, mailFrom2, s6, string2, string3 + string4 + s7 + s8 + string5 + s9 + snmpTarget4.getUserObject().toString() + "/" + snmpTarget.host + "\n\n\n" + upsName + ".");
            }
        }
        for (final Object smsTarget : smsTargets[categories[n]]) {
            final String s10 = (String) smsTarget;
            upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
            upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap28") + " " + s10);
            final String smsHost = this.smsHost;
            final String smsUser = this.smsUser;
            final String smsPassword = this.smsPassword;
            final String smsSender = this.smsSender;
            final String string6 = s10;
            final String string7 = ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap21");
            final String string8 = " ";
            final String s11 = s;
            final String s12 = "\n";
            final String string9 = ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap22");
            final String s13 = "\n";
            final DeviceNode snmpTarget5 = snmpTarget;
            SmsSender.send(smsHost, smsUser, smsPassword, smsSender, string6, string7 + string8 + s11 + s12 + string9 + s13 + snmpTarget5.getUserObject().toString() + "/" + snmpTarget.host);
        }
    }

    /**
     * Maps category to severity: 0 and 1 become 3, 2 becomes 2, and anything higher becomes 1.
     */
    public static int severityOf(final int n) {
        final int n2;
        if ((n2 = AlarmConfig.categories[n]) < 2) {
            return 3;
        }
        if (n2 == 2) {
            return 2;
        }
        return 1;
    }

    /**
     * Here n is a category index used directly. Mail goes out with the SMTP credentials when
     * mailEnabled is set, as in notifyEvent.
     */
    public final void notifyAlarm(final int n, final UpsManagerFrame upsManagerFrame, final String s) {
        upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
        upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap17"));
        UPSnmp.alarmLog.log(true, " ", " ", s);
        for (final Object trapTarget : trapTargets[n]) {
            final String s2 = (String) trapTarget;
            upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
            upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap19") + " " + s2);
            if (mailEnabled) {
                MailSender.send(smtpHost, mailFrom, s2, "UPS alarm notification", s, smtpUser, smtpPassword);
            }
            else {
                MailSender.send(smtpHost, mailFrom, s2, "UPS alarm notification", s);
            }
        }
        for (final Object smsTarget : smsTargets[n]) {
            final String s3 = (String) smsTarget;
            upsManagerFrame.logMessage(DateFormat.getDateTimeInstance().format(new Date()));
            upsManagerFrame.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap28") + " " + s3);
            SmsSender.send(smsHost, smsUser, smsPassword, smsSender, s3, s);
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
            // The cast expects an int array in this slot, and the loop below assumes at least 8
            // entries.
            ConfigStore.ampereThresholds = (int[]) xmlDecoder.readObject();
            int i = 0;
            while (i < 8) {
                System.out.println(ConfigStore.ampereThresholds[i]);
                ++i;
            }
            // Runs only after ampereThresholds is set, so load can rely on it.
            configStore.load();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
