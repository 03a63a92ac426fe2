/*
 * Builds a one-column form of three buttons, and each button prompts the user and then sends one
 * command. The first two ask for confirmation with OK/Cancel, read a whole-number delay and pass
 * it to a static UPSnmp sender. The third reads a MAC address and hands it to WakeOnLan along with
 * the limited broadcast address. Any exception thrown in a handler is caught and shown with the
 * same localized error message, so a bad entry never leaves the dialog in a half-finished state.
 */
package app.settings;

import Venus.UPSnmp;

import app.config.WakeOnLan;
import app.layout.WindowUtils;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Dialog with advanced controls: shutdown delay, reboot delay and Wake on LAN.
 */
public final class AdvancedControlDialog extends JDialog {

    public AdvancedControlDialog(UPSnmp manager) {
        ResourceBundle bundle = ResourceBundle.getBundle("i18n/ManagerBundle");
        setTitle(bundle.getString("advancedcontrol"));
        // A single 100dlu column, so each appended button takes its own row.
        FormLayout layout = new FormLayout("100dlu");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
        //shutdown delay
        JButton shutdownDelay = new JButton(bundle.getString("Shutdown"));
        shutdownDelay.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    //check
                    ResourceBundle bundle = ResourceBundle.getBundle("i18n/ManagerBundle");
                    // Any answer other than OK, including closing the confirm box, returns before
                    // the delay is even asked for.
                    int res = JOptionPane.showConfirmDialog(AdvancedControlDialog.this, bundle.getString("advance2"), "PowerNETGuard", JOptionPane.OK_CANCEL_OPTION);
                    if (res != JOptionPane.OK_OPTION) {
                        return;
                    }
                    String answer =
                            JOptionPane.showInputDialog(
                            AdvancedControlDialog.this,
                            bundle.getString("shuad"), "PowerNETGuard",
                            JOptionPane.QUESTION_MESSAGE);
                    // A cancelled input dialog yields null, and a non-numeric or padded entry such
                    // as "abc" or " 30" also makes parseInt throw, so each of these reaches the
                    // error message below. An entry of "30" sends 30, and a negative entry such as
                    // "-5" parses and is sent as is.
                    int delay = Integer.parseInt(answer);
                    //execute command
                    UPSnmp.sendShutdownDelay(delay);
                } catch (Exception ex) {
                    // The bundle is fetched again here because the local bundle declared in the
                    // try block is out of scope in the catch.
                    JOptionPane.showMessageDialog(
                            AdvancedControlDialog.this,
                            ResourceBundle.getBundle("i18n/ManagerBundle").getString("advance3"), "PowerNETGuard",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        builder.append(shutdownDelay);
        //reboot delay
        JButton rebootDuration =
                new JButton(bundle.getString("advance5"));

        rebootDuration.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    //check
                    int res = JOptionPane.showConfirmDialog(
                            AdvancedControlDialog.this,
                            ResourceBundle.getBundle(
                            "i18n/ManagerBundle").getString("advance2"),
                            "PowerNETGuard", JOptionPane.OK_CANCEL_OPTION);
                    if (res != JOptionPane.OK_OPTION) {
                        return;
                    }
                    String answer = JOptionPane.showInputDialog(
                            AdvancedControlDialog.this,
                            ResourceBundle.getBundle(
                            "i18n/ManagerBundle").getString("suad"),
                            "PowerNETGuard",
                            JOptionPane.QUESTION_MESSAGE);
                    // Same parsing rule as the shutdown delay: only a plain integer reaches
                    // sendRebootDuration, and everything else falls into the catch.
                    int delay = Integer.parseInt(answer);
                    //execute command
                    UPSnmp.sendRebootDuration(delay);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(
                            AdvancedControlDialog.this,
                            ResourceBundle.getBundle(
                            "i18n/ManagerBundle").getString("advance3"),
                            "PowerNETGuard",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        builder.append(rebootDuration);
        //Wake on LAN
        JButton wakeOnLan = new JButton("Wake On Lan");
        wakeOnLan.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    ResourceBundle bundle =
                            ResourceBundle.getBundle(
                            "i18n/ManagerBundle");
                    WakeOnLan.wake(
                            "255.255.255.255",
                            JOptionPane.showInputDialog(
                            AdvancedControlDialog.this,
                            bundle.getString("macaddress"),
                            "PowerNETGuard",
                            JOptionPane.QUESTION_MESSAGE));
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(
                            AdvancedControlDialog.this,
                            ResourceBundle.getBundle(
                            "i18n/ManagerBundle").getString("advance3"),
                            "PowerNETGuard",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        builder.append(wakeOnLan);
        getContentPane().add(builder.getPanel());
        WindowUtils.centerWindow(this, 240, 150);

    }
}
