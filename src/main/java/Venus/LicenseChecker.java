/*
 * Runs an endless background loop. For a Pro installation it compares the current time with a
 * ladder of cut-off dates, from 1 November of the year read from the license key to 31 January of
 * the next year. The first cut-off still ahead gives a warning level from 1 to 11, and handleLevel
 * turns each new, higher level into a dialog and an alarm. Level 11 ends the process after a
 * minute. Without Pro, an expired trial goes straight to level 11.
 */
package Venus;

import app.config.LicenseKey;

import app.settings.UpsManagerFrame;

import app.ui.AlarmConfig;
import app.ui.UserManagerDialog;

import java.util.GregorianCalendar;

import javax.swing.JOptionPane;

public final class LicenseChecker implements Runnable {

    /**
     * Receives the alarm for each warning after its dialog thread has had five seconds.
     */
    private AlarmConfig reporter;
    /**
     * Static, so the constructor's argument is shared by all instances and passed to every
     * notifyAlarm call.
     */
    static UpsManagerFrame settings;
    /**
     * Highest level already reported. It starts at 0 and only rises, so each level is announced at
     * most once per run.
     */
    private int warnedLevel;
    /**
     * Written by the dialog thread just before its dialog opens, and read afterwards by
     * showWarning to label the alarm.
     */
    private static String message;

    LicenseChecker(final AlarmConfig reporter, final UpsManagerFrame settings) {
        this.reporter = reporter;
        LicenseChecker.settings = settings;
    }

    public final void run() {
        while (true) {
            try {
                // Pauses 864 ms between passes; an exception in a pass is printed and the loop
                // goes on.
                Thread.sleep(864);
                if (UserManagerDialog.isPro()) {
                    String key = UpsManagerFrame.licenseKey;
                    GregorianCalendar calendar = new GregorianCalendar();
                    int year = LicenseKey.getYearFromKey(key);
                    // GregorianCalendar months count from 0, so 10 is November, 11 is December and
                    // 0 is January; this first cut-off is midnight of 1 November in the key's
                    // year.
                    GregorianCalendar today = new GregorianCalendar(year, 10, 1);
                    int warningLevel = 0;
                    // Before 1 November nothing is due, so the rest of the pass is skipped.
                    if (calendar.before(today)) {
                        continue;
                    } else {
                        GregorianCalendar lastweek = new GregorianCalendar(year, 10, 15);
                        // Each step tests the next cut-off, and the first one still ahead sets the
                        // level. With key year Y, 20 November of Y is past 15 November but before
                        // 1 December, so the level is 2. 10 January of Y+1 falls between 7 and 15
                        // January, so it gives 8.
                        if (calendar.before(lastweek)) {
                            warningLevel = 1;
                        } else {
                            GregorianCalendar december = new GregorianCalendar(year, 11, 1);
                            if (calendar.before(december)) {
                                warningLevel = 2;
                            } else {
                                GregorianCalendar lastweek2 = new GregorianCalendar(year, 11, 7);
                                if (calendar.before(lastweek2)) {
                                    warningLevel = 3;
                                } else {
                                    GregorianCalendar lastweek3 = new GregorianCalendar(year, 11, 15);
                                    if (calendar.before(lastweek3)) {
                                        warningLevel = 4;
                                    } else {
                                        GregorianCalendar lastweek4 = new GregorianCalendar(year, 11, 21);
                                        if (calendar.before(lastweek4)) {
                                            warningLevel = 5;
                                        } else {
                                            GregorianCalendar january = new GregorianCalendar(year, 11, 31);
                                            if (calendar.before(january)) {
                                                warningLevel = 6;
                                            } else {
                                                GregorianCalendar nextweek = new GregorianCalendar(year + 1, 0, 7);
                                                if (calendar.before(nextweek)) {
                                                    warningLevel = 7;
                                                } else {
                                                    GregorianCalendar nextweek2 = new GregorianCalendar(year + 1, 0, 15);
                                                    if (calendar.before(nextweek2)) {
                                                        warningLevel = 8;
                                                    } else {
                                                        GregorianCalendar nextweek3 = new GregorianCalendar(year + 1, 0, 21);
                                                        if (calendar.before(nextweek3)) {
                                                            warningLevel = 9;
                                                        } else {
                                                            GregorianCalendar january2 = new GregorianCalendar(year + 1, 0, 31);
                                                            if (calendar.before(january2)) {
                                                                warningLevel = 10;
                                                            } else if (calendar.after(january2)) {
                                                                warningLevel = 11;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only a rise is reported, so a pass that lands in the same band as the last
                    // warning shows nothing.
                    if (warningLevel > this.warnedLevel) {
                        this.handleLevel(warningLevel);
                        this.warnedLevel = warningLevel;
                    }
                } else if (LicenseKey.isTrialExpired()) {
                    this.handleLevel(11);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Levels 1 to 6 give dialog kind 1 with alarm types 5 down to 0, levels 7 to 10 give kind 2
     * with type 0, and level 11 gives kind 3; any other value shows nothing.
     */
    private void handleLevel(final int warningLevel) {
        switch (warningLevel) {
            case 1:
                this.showWarning(1, 5);
                break;
            case 2:
                this.showWarning(1, 4);
                break;
            case 3:
                this.showWarning(1, 3);
                break;
            case 4:
                this.showWarning(1, 2);
                break;
            case 5:
                this.showWarning(1, 1);
                break;
            case 6:
                this.showWarning(1, 0);
                break;
            case 7:
                this.showWarning(2, 0);
                break;
            case 8:
                this.showWarning(2, 0);
                break;
            case 9:
                this.showWarning(2, 0);
                break;
            case 10:
                this.showWarning(2, 0);
                break;
            case 11:
                this.showWarning(3, 0);
                try {
                    // Gives the quit dialog a minute before the process exits with status 0.
                    Thread.sleep(60000);
                } catch (InterruptedException ie) {
                }
                System.exit(0);
                break;
        }
    }

    /**
     * Opens the dialog on its own thread, so the modal dialog does not hold this caller, then
     * waits five seconds and stops that thread. It then passes the alarm type, the shared settings
     * and the message text to the reporter.
     */
    private void showWarning(final int level, final int type) {
        Thread k = new Thread(new Runnable() {
            public final void run() {
                switch (level) {
                    case 3:
                        message = "The license expired on 31 December. PowerNETGuard will now quit.";
                        JOptionPane.showMessageDialog(null, message, "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
                        break;
                    case 2:
                        message = "The license expired on 31 December. Please renew your license.";
                        JOptionPane.showMessageDialog(null, message, "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
                        break;
                    case 1:
                        message = "The license will expire on 31 December. Please renew your license.";
                        JOptionPane.showMessageDialog(null, message, "PowerNETGuard", JOptionPane.WARNING_MESSAGE);
                        break;
                }
            }
        });
        k.start();
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ie) {
        }
        k.stop();
        reporter.notifyAlarm(type, settings, message);
    }
}
