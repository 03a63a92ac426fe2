/*
 * Asks for a password in a small modeless dialog and hands the answer back to a caller that waits
 * for it. askPassword clears the static done flag, builds and shows the dialog, then sleeps in 200
 * ms steps until Enter, OK, Cancel or closing the window sets done. Enter and OK leave cancelled
 * false, so the field text is returned; Cancel and closing return null. The caller must not be the
 * Swing event thread, since the loop blocks it while those handlers need it to run.
 */
package app.ui;

import app.layout.WindowUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

public final class PasswordDialog extends JDialog implements WindowListener {
    private JPasswordField passwordField;
    /**
     * Shared by every instance and written from the event thread while read by the polling thread,
     * hence volatile.
     */
    static volatile boolean done = false;
    /** Set by Cancel and by closing the window. */
    private boolean cancelled = false;

    /**
     * Modeless, so setVisible at the end returns at once and askPassword can start polling. The
     * null layout places every control by its explicit bounds.
     */
    private PasswordDialog(final Frame owner) {
        super(owner, false);
        this.addWindowListener(this);
        this.getContentPane().setLayout(null);
        WindowUtils.centerWindow(this, 245, 140);
        final JLabel label;
        (label = new JLabel(ResourceBundle.getBundle("i18n/ups").getString("Password"))).setBounds(10, 20, 60, 20);
        this.getContentPane().add(label);
        (passwordField = new JPasswordField()).setBounds(70, 20, 150, 20);
        this.getContentPane().add(passwordField);
        passwordField.addKeyListener(new KeyListener() {
            @Override
            public final void keyReleased(final KeyEvent keyEvent) {
            }

            @Override
            public final void keyTyped(final KeyEvent keyEvent) {
                // Enter arrives in keyTyped as a newline key char.
                if (keyEvent.getKeyChar() == '\n') {
                    markDone();
                }
            }

            @Override
            public final void keyPressed(final KeyEvent keyEvent) {
            }
        });
        final JButton okButton = new JButton(ResourceBundle.getBundle("i18n/ups").getString("OK"));
        this.getContentPane().add(okButton);
        okButton.setBounds(10, 80, 80, 20);
        okButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent actionEvent) {
                markDone();
            }
        });
        final JButton cancelButton = new JButton(ResourceBundle.getBundle("i18n/ups").getString("Cancel"));
        this.getContentPane().add(cancelButton);
        cancelButton.setBounds(140, 80, 80, 20);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent actionEvent) {
                // Cancel ends the prompt without an answer: askPassword returns null.
                cancelled = true;
                done = true;
            }
        });
        this.setVisible(true);
    }

    public static String askPassword(final Frame owner) {
        // Cleared before the dialog exists so a flag left by an earlier prompt cannot end this one
        // at once. Since done is shared, two prompts open together use one flag, and either
        // finishing ends both waits.
        done = false;
        final PasswordDialog passwordDialog = new PasswordDialog(owner);
        while (!done) {
            // An interrupt is ignored and polling goes on.
            try {
                Thread.sleep(200L);
            }
            catch (InterruptedException ex) {
            }
        }
        passwordDialog.dispose();
        // The field stays readable after dispose. getText returns the password as a String; a
        // cancelled prompt gives null.
        return passwordDialog.cancelled ? null : passwordDialog.passwordField.getText();
    }

    @Override
    public final void windowActivated(final WindowEvent windowEvent) {
    }

    @Override
    public final void windowDeactivated(final WindowEvent windowEvent) {
    }

    @Override
    public final void windowOpened(final WindowEvent windowEvent) {
    }

    @Override
    public final void windowClosed(final WindowEvent windowEvent) {
    }

    @Override
    public final void windowClosing(final WindowEvent windowEvent) {
        // Closing the window cancels, as Cancel does.
        cancelled = true;
        done = true;
    }

    @Override
    public final void windowIconified(final WindowEvent windowEvent) {
    }

    @Override
    public final void windowDeiconified(final WindowEvent windowEvent) {
    }

    /**
     * Ends the prompt without touching cancelled, so askPassword returns the field text.
     */
    static void markDone() {
        done = true;
    }
}
