/*
 * Tests the modal LicenseDialog. A helper thread acts as the user while the test thread is blocked
 * in the dialog's constructor. That thread waits for the dialog and fills it on the event thread,
 * presses OK, then waits for the JOptionPane message, records its text and disposes it. Once the
 * dialog closes and the helper is joined, the test checks the serial the field showed, the message
 * and that no Registration.der was written. The demo case also needs a users.p7c file in the
 * working directory.
 */
package license;

import static app.settings.SwingSupport.button;
import static app.settings.SwingSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

import app.config.LicenseKey;

/**
 * Drives the modal licence dialog from a second thread, as a user would: type, press OK, read the
 * message.
 */
public class LicenseDialogTest {
    /**
     * Written on the event thread by the helper and read by the test thread after join, which
     * orders the write before the read.
     */
    private String serialShown;
    private String messageShown;

    /** Looks on the event thread, so that a window is seen only once Swing has built it. */
    private static Window showing(final Class<?> type) throws Exception {
        // A one-element array so the inner Runnable can hand its result out.
        final Window[] shown = new Window[1];
        // Up to 100 polls of 100 ms, about 10 seconds in all.
        for (int i = 0; i < 100 && shown[0] == null; i++) {
            Thread.sleep(100);
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    for (Window w : Window.getWindows()) {
                        // The licence dialog is itself a JDialog, so when looking for the message
                        // the window must also contain a JOptionPane.
                        if (type.isInstance(w) && w.isShowing() && ((JDialog) w).getRootPane() != null
                                && (type != JDialog.class
                                || !find(((JDialog) w).getContentPane(), JOptionPane.class).isEmpty())) {
                            shown[0] = w;
                        }
                    }
                }
            });
        }
        if (shown[0] == null) {
            // This AssertionError is not caught by the catch of Exception in enter; the helper
            // thread just ends, and the test then fails on its null fields.
            throw new AssertionError("no " + type.getSimpleName() + " shown");
        }
        return shown[0];
    }

    /**
     * Opens the dialog, fills it (typing the serial, or pressing Demo when typed is null), presses
     * OK and closes the message that follows.
     */
    private void enter(final String typed) throws Exception {
        Thread user = new Thread() {
            public void run() {
                try {
                    final LicenseDialog dialog = (LicenseDialog) showing(LicenseDialog.class);
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            JTextField serial = null;
                            // The one field with key listeners is taken as the serial field; every
                            // other field gets a filler value.
                            for (JTextField field : find(dialog.getContentPane(), JTextField.class)) {
                                if (field.getKeyListeners().length > 0) {
                                    serial = field;
                                } else {
                                    field.setText("Example");
                                }
                            }
                            if (typed == null) {
                                button(dialog.getContentPane(), "Demo").doClick();
                            } else {
                                // the text arrives, then the key of its last character is released
                                serial.setText(typed);
                                KeyEvent release = new KeyEvent(serial, KeyEvent.KEY_RELEASED,
                                        System.currentTimeMillis(), 0, KeyEvent.VK_X, KeyEvent.CHAR_UNDEFINED);
                                for (KeyListener listener : serial.getKeyListeners()) {
                                    listener.keyReleased(release);
                                }
                            }
                            serialShown = serial.getText();
                        }
                    });
                    // invokeLater, because OK opens a modal message and its click would not return
                    // until that message is disposed, which only this thread does; invokeAndWait
                    // would deadlock.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            button(dialog.getContentPane(), "OK").doClick();
                        }
                    });
                    final JDialog message = (JDialog) showing(JDialog.class);
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            messageShown = (String) find(message.getContentPane(), JOptionPane.class).get(0)
                                    .getMessage();
                            message.dispose();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        user.start();
        // The constructor shows the modal dialog and returns only once it closes, so the helper
        // thread must already be running.
        new LicenseDialog(null, null, true);
        // Capped at 20 seconds, inside the test's 30-second timeout.
        user.join(20000);
    }

    @Test(timeout = 30000)
    public void aTypedSerialIsFormattedAndRefused() throws Exception {
        // The 31 typed characters come back as the first 25, upper-cased and split into five
        // groups of five with dashes: "ABCDE-12345-FGHIJ-67890-KLMNO".
        enter("abcde12345fghij67890klmno12345x");
        assertEquals("ABCDE-12345-FGHIJ-67890-KLMNO", serialShown);
        assertEquals(ResourceBundle.getBundle("i18n/ManagerBundle").getString("wronglic"), messageShown);
        assertFalse(new File("Registration.der").exists());
    }

    @Test(timeout = 30000)
    public void theDemoSerialIsRefusedOnceUsersExist() throws Exception {
        // The message names the shipped run/ directory as the working directory this case expects.
        assertTrue("run/ ships users.p7c", new File("users.p7c").exists());
        enter(null);
        // Pressing Demo puts the default key into the serial field.
        assertEquals(new String(LicenseKey.getDefaultKey()), serialShown);
        assertEquals(ResourceBundle.getBundle("i18n/ManagerBundle").getString("wronglic"), messageShown);
        assertFalse(new File("Registration.der").exists());
    }
}
