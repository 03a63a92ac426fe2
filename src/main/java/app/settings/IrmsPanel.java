/*
 * Shows one outlet of an IRMS device. A ConfigStore graph supplies the outlet list and the
 * selected index, text fields are laid out for display, and four toggle buttons in one ButtonGroup
 * send SNMP commands for the selected outlet using the shared static community string. The buttons
 * start disabled. lock and unlock toggle them together with the lock icon, and setCommunity
 * enables all but reset. showStatus selects the button that matches the outlet's state. While
 * locked, it also asks for a password on a background thread, unlocks, and starts a RefreshTask
 * that locks again after ThemedFrame.secureSnmpDelay seconds. The locked flag starts false even
 * though the buttons start disabled, so showStatus prompts only after lock() has run.
 */
package app.settings;

import Venus.UPSnmp;

import app.config.ThemedFrame;
import app.pdu.ConfigStore;
import snmp.SnmpErrorException;
import app.ui.PasswordDialog;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public final class IrmsPanel extends JPanel {

    /**
     * phaseFields and valueFields are filled in the same loop, bounded by phaseFields.length, so
     * the two arrays must keep equal lengths.
     */
    JTextField phaseFields[] = new JTextField[8];
    JTextField valueFields[] = new JTextField[8];
    JTextField lineFields[] = new JTextField[2];
    public ConfigStore graph;
    JLabel titleLabel = new JLabel("IRMS", SwingConstants.CENTER);
    JToggleButton onAButton;
    JToggleButton onBButton;
    JToggleButton offButton;
    JToggleButton resetButton;
    private ImageIcon lockIcon =
            new ImageIcon(getClass().getResource("/img/lock.png"));
    private ImageIcon unlockIcon =
            new ImageIcon(getClass().getResource("/img/lock_open.png"));
    private JLabel lockLabel = new JLabel(lockIcon, SwingConstants.CENTER);
    /**
     * Community string passed to every SNMP command the buttons send.
     */
    static String community;
    /**
     * The pending relock timer, if any. It is replaced on each password unlock and stopped by
     * setCommunity.
     */
    private Thread refreshThread;
    private boolean locked;

    public IrmsPanel() {
        for (int i = 0; i < phaseFields.length; i++) {
            phaseFields[i] = new JTextField();
            valueFields[i] = new JTextField();
        }
        lineFields[0] = new JTextField();
        lineFields[1] = new JTextField();
        // Alias for this, used inside the anonymous listener.
        final IrmsPanel irms = this;
        //button action listener
        ActionListener buttonListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // If the button that matches the outlet's current state is still selected, the
                // click changed nothing and no command is sent. For example, with state 1 a click
                // on onA leaves onA selected and the listener returns. A click on off moves the
                // group's selection, so onA.isSelected() is false and the listener goes on.
                boolean actionPerformed;
                if (irms.graph.outputs[irms.graph.selectedIndex].state == 1) {
                    actionPerformed = irms.onAButton.isSelected();
                } else if (irms.graph.outputs[irms.graph.selectedIndex].state == 2) {
                    actionPerformed = irms.onBButton.isSelected();
                } else {
                    actionPerformed = irms.offButton.isSelected();
                }
                if (actionPerformed) {
                    return;
                }
                //ask
                String outlet = null;
                // Every button gives the same suffix: a space and the 1-based outlet number, so
                // selectedIndex 0 becomes " 1".
                if (e.getSource() == irms.onAButton) {
                    outlet = " " + (irms.graph.selectedIndex + 1);
                }
                if (e.getSource() == irms.onBButton) {
                    outlet = " " + (irms.graph.selectedIndex + 1);
                }
                if (e.getSource() == irms.offButton) {
                    outlet = " " + (irms.graph.selectedIndex + 1);
                }
                if (e.getSource() == irms.resetButton) {
                    outlet = " " + (irms.graph.selectedIndex + 1);
                }
                int res =
                        JOptionPane.showConfirmDialog(null,
                        ResourceBundle.getBundle("i18n/ManagerBundle").getString("irms1") + outlet,
                        "IRMSTools", JOptionPane.YES_NO_OPTION);
                // Declining calls showStatus, which puts the group's selection back on the button
                // for the outlet's real state and undoes the visual click.
                if (res != JOptionPane.YES_OPTION) {
                    irms.showStatus(irms.graph.selectedIndex);
                    return;
                }


                //command
                try {
                    //off
                    if (e.getSource() == irms.offButton) {
                        // Outlet numbers sent to the device are 1-based. The return skips the
                        // group and outlet steps further down.
                        UPSnmp.mainManager.sendOutletOn(UPSnmp.getSelectedNode().host,
                                (irms.graph.selectedIndex) + 1,
                                community);
                        return;
                    }
                    //reset
                    if (e.getSource() == irms.resetButton) {
                        // Reset sends only sendTestStart and returns.
                        UPSnmp.mainManager.sendTestStart(UPSnmp.getSelectedNode().host,
                                (irms.graph.selectedIndex) + 1,
                                community);
                        return;
                    }
                    //channel
                    if (e.getSource() == irms.onAButton) {
                        // onA sends sendGroupOff and onB, the only source left at this point,
                        // sends sendGroupOn. Either one is then followed by sendOutletOff for the
                        // same outlet.
                        UPSnmp.mainManager.sendGroupOff(UPSnmp.getSelectedNode().host,
                                (irms.graph.selectedIndex) + 1,
                                community);
                    } else {
                        UPSnmp.mainManager.sendGroupOn(UPSnmp.getSelectedNode().host,
                                (irms.graph.selectedIndex) + 1,
                                community);
                    }
                    //on
                    UPSnmp.mainManager.sendOutletOff(UPSnmp.getSelectedNode().host, (irms.graph.selectedIndex) + 1,
                            community);
                } catch (SnmpErrorException ex) {
                    //get ups manager
                    UpsManagerFrame f =
                            (UpsManagerFrame) irms.getParent().getParent().
                            getParent().getParent().getParent();
                    //show error
                    if (ex.errorStatus == 16) {
                        // The frame is reached five parents up, so the panel must sit at exactly
                        // that depth under an UpsManagerFrame, or the cast fails. Status 16 gets a
                        // message box. Any other status restarts polling and writes a timestamped
                        // entry to the frame log.
                        JOptionPane.showMessageDialog(f,
                                ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"),
                                "IRMS",
                                JOptionPane.ERROR_MESSAGE);
                    } else {
                        //log problem
                        f.startPolling();
                        f.logMessage(DateFormat.getDateTimeInstance().
                                format(new Date()));
                        f.logMessage(ResourceBundle.getBundle("i18n/ManagerBundle").getString("trap2"));
                        f.logMessage("Error status: " + ex.errorStatus);
                        f.logMessage("Error index: " + ex.errorIndex);
                    }
                }
            }
        };
        //main panel
        FormLayout layout = new FormLayout(
                "70px, 10px,70px, 10px,70px, 10px,70px, 10px,70px, 10px,70px, " + "10px,70px, 10px,70px", "");
        // Fifteen columns, made of eight 70px columns separated by seven 10px gaps, so a span of
        // 15 covers the full width.
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
        // The graph supplies outputs and selectedIndex, which the listener and showStatus read for
        // the current outlet.
        graph = new ConfigStore(0);
        // The graph is built before the form so that the listener and showStatus can always read
        // its outputs.
        graph.setPreferredSize(new Dimension(500, 100));
        //build
        builder.append(titleLabel, 15);
        builder.append(graph, 15);
        builder.appendSeparator(ResourceBundle.getBundle("i18n/ManagerBundle").getString("irms2"));
        builder.append(phaseFields[0], phaseFields[1]);
        builder.append(phaseFields[2], phaseFields[3]);
        builder.append(phaseFields[4], phaseFields[5]);
        builder.append(phaseFields[6], phaseFields[7]);

        builder.nextLine();
        builder.append(valueFields[0], valueFields[1]);
        builder.append(valueFields[2], valueFields[3]);
        builder.append(valueFields[4], valueFields[5]);
        builder.append(valueFields[6], valueFields[7]);

        builder.nextLine();
        builder.appendSeparator(ResourceBundle.getBundle("i18n/ManagerBundle").getString("involt"));
        builder.append(new JLabel(), 3);
        builder.append(ResourceBundle.getBundle("i18n/ManagerBundle").getString("linea"), lineFields[0]);
        builder.append(ResourceBundle.getBundle("i18n/ManagerBundle").getString("lineb"), lineFields[1]);

        builder.nextLine();

        builder.appendSeparator(ResourceBundle.getBundle("i18n/ManagerBundle").getString("irms3"));
        builder.append("");
        builder.append(lockLabel);
        //outlet buttons
        ButtonGroup group = new ButtonGroup();
        // All four buttons share one group so that exactly one shows as selected. They stay
        // disabled until unlock or setCommunity runs.
        onAButton = new JToggleButton(new ImageIcon(irms.getClass().getResource("/img/OnA.png")));
        group.add(onAButton);
        builder.append(onAButton);
        onAButton.setEnabled(false);

        onBButton = new JToggleButton(new ImageIcon(irms.getClass().getResource("/img/OnB.png")));
        group.add(onBButton);
        builder.append(onBButton);
        onBButton.setEnabled(false);

        offButton = new JToggleButton(new ImageIcon(irms.getClass().getResource("/img/Off.png")));
        group.add(offButton);
        builder.append(offButton);
        offButton.setEnabled(false);

        resetButton = new JToggleButton(
                new ImageIcon(irms.getClass().getResource("/img/reset.png")));
        group.add(resetButton);
        builder.append(resetButton);
        resetButton.setEnabled(false);

        //add listener
        onAButton.addActionListener(buttonListener);
        onBButton.addActionListener(buttonListener);
        offButton.addActionListener(buttonListener);
        resetButton.addActionListener(buttonListener);
        add(builder.getPanel());
    }

    /**
     * Show the correct selection status.
     *
     * @param index outlet index
     */
    public final void showStatus(int index) {
        // Uses the same channel mapping as the button listener. When locked, the password prompt
        // runs on a new thread. That thread then unlocks the panel and replaces any running relock
        // timer with a new one.
        if (graph.outputs[index].state == 1) {
            onAButton.setSelected(true);
        } else if (graph.outputs[index].state == 2) {
            onBButton.setSelected(true);
        } else {
            offButton.setSelected(true);
        }
        if (locked) {
            final IrmsPanel panel = this;
            Thread th = new Thread(new Runnable() {

                @Override
                public void run() {
                    //get manager
                    UpsManagerFrame manager = (UpsManagerFrame) panel.
                            getParent().getParent().getParent().getParent().
                            getParent();
                    // The answer is stored in the static community field, so it is shared by every
                    // IrmsPanel. A cancelled prompt leaves the panel locked.
                    String answer = PasswordDialog.askPassword(manager);
                    if (answer == null) {
                        return;
                    }
                    community = answer;
                    //unlock
                    panel.unlock();
                    //start task
                    if (panel.refreshThread != null && panel.refreshThread.
                            isAlive()) {
                        // Stops the earlier timer so its lock() cannot fire partway through the
                        // new unlock period. This leaves only one pending relock per panel.
                        panel.refreshThread.stop();
                    }
                    // The new timer counts its full delay from this unlock.
                    panel.refreshThread = new Thread(
                            new RefreshTask(panel));
                    panel.refreshThread.start();
                }
            });
            th.start();
        }
    }

    /**
     * Lock.
     */
    public final void lock() {
        // Disables all four buttons. RefreshTask calls this when its delay ends.
        locked = true;
        lockLabel.setIcon(lockIcon);
        onAButton.setEnabled(false);
        onBButton.setEnabled(false);
        offButton.setEnabled(false);
        resetButton.setEnabled(false);
    }

    /**
     * Unlock.
     */
    public final void unlock() {
        // Enables all four buttons, including reset.
        locked = false;
        lockLabel.setIcon(unlockIcon);
        onAButton.setEnabled(true);
        onBButton.setEnabled(true);
        offButton.setEnabled(true);
        resetButton.setEnabled(true);
    }

    /**
     * Set the community.
     *
     * @param comm community
     */
    public final void setCommunity(String comm) {
        // Unlike unlock, this leaves reset disabled and starts no relock timer, so the panel stays
        // unlocked until lock() is called.
        IrmsPanel.community = comm;
        //stop task
        if (refreshThread != null && refreshThread.isAlive()) {
            refreshThread.stop();
        }
        locked = false;
        lockLabel.setIcon(unlockIcon);
        onAButton.setEnabled(true);
        onBButton.setEnabled(true);
        offButton.setEnabled(true);
        resetButton.setEnabled(false);
    }

    /**
     * Task that locks the panel again after the secure SNMP delay.
     */
    final class RefreshTask implements Runnable {

        /**
         * The panel to lock once the delay has passed.
         */
        private IrmsPanel panel;

        /**
         * Constructor.
         *
         * @param panel IRMS panel
         */
        RefreshTask(IrmsPanel panel) {
            this.panel = panel;
        }

        /**
         * Lock its container.
         */
        @Override
        public void run() {
            try {
                // The delay is in seconds, so a value of 60 sleeps 60000 ms. An interrupt is
                // swallowed, which locks the panel early rather than skipping the lock.
                Thread.sleep(ThemedFrame.secureSnmpDelay * 1000);
            } catch (InterruptedException ex) {
            }
            panel.lock();
        }
    }
}
