/*
 * Builds a small window with fixed pixel positions where the user edits the UPS name and
 * attached-device text, which OK pushes to the UPS through UPSnmp's static sendIdentity and
 * sendAttachedDevices. Callers fill the fields through the setters before showing the frame. OK
 * and Cancel both only hide the frame, so it can be shown again with its last contents; Cancel
 * just skips the send.
 */
package app.settings;

import Venus.UPSnmp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Description: Dialog for entering the UPS identification; it also holds the
 * shutdown and restart settings the UPS reports.
 */
public final class ConnectionSettingsFrame extends JFrame
{
    /**
     * Initialized before the constructor body runs, which reads it for the title, button texts and
     * labels; a missing key throws MissingResourceException.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("i18n/ManagerBundle");

    private UPSnmp owner;

    private JPanel identPanel;
    private JLabel upsNameLabel;
    private JLabel attachedDeviceLabel;
    private JTextField upsNameField;
    private JTextField deviceNameField;

    private JRadioButton modeOnButton;
    private JRadioButton modeOffButton;

    private JTextField shutdownDelayField;

    private JTextField startupDelayField;
    private JTextField rebootDurationField;

    private JCheckBox autoRestartCheckBox;

    private JButton okButton, cancelButton;

    public ConnectionSettingsFrame(UPSnmp owner)
    {
        this.setTitle(bundle.getString("conset"));

        this.owner = owner;
        // Final local so the anonymous listeners can hide this frame.
        final ConnectionSettingsFrame frame = this;

        identPanel = new JPanel();
        upsNameLabel = new JLabel();
        attachedDeviceLabel = new JLabel();
        upsNameField = new JTextField();
        deviceNameField = new JTextField();

        new JPanel();
        new JLabel();

        modeOnButton = new JRadioButton();
        modeOffButton = new JRadioButton();

        new JLabel();
        new JLabel();

        shutdownDelayField = new JTextField();
        new JLabel();
        startupDelayField = new JTextField();
        rebootDurationField = new JTextField();
        autoRestartCheckBox = new JCheckBox();

        ButtonGroup modeGroup = new ButtonGroup();

        okButton = new JButton(bundle.getString("OK"));
        cancelButton = new JButton(bundle.getString("cancel"));

        // With no layout manager each component is placed by setBounds. Labels sit at x 10 and
        // fields at x 130 inside the panel, the panel sits at 10,10 sized 240 by 100, and both
        // buttons share the row at y 120.
        getContentPane().setLayout(null);

        identPanel.setLayout(null);
        identPanel.setBorder(new TitledBorder(bundle.getString("identdata")));
        identPanel.setName(bundle.getString("identups"));

        upsNameLabel.setText(bundle.getString("upsname"));
        identPanel.add(upsNameLabel);
        upsNameLabel.setBounds(10, 20, 120, 20);

        attachedDeviceLabel.setText(bundle.getString("attdev"));
        identPanel.add(attachedDeviceLabel);
        attachedDeviceLabel.setBounds(10, 50, 120, 20);

        identPanel.add(upsNameField);
        upsNameField.setBounds(130, 20, 80, 20);

        identPanel.add(deviceNameField);
        deviceNameField.setBounds(130, 50, 80, 20);

        getContentPane().add(identPanel);
        identPanel.setBounds(10, 10, 240, 100);

        getContentPane().add(okButton);
        okButton.setBounds(10, 120, 100, 30);
        // OK sends only the identity and attached-device fields. The shutdown and restart values
        // are neither shown nor sent.
        okButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent evt)
            {
                // Both values are sent exactly as typed, with no trimming or checks, before the
                // frame is hidden.
                UPSnmp.sendIdentity(upsNameField.getText());
                UPSnmp.sendAttachedDevices(deviceNameField.getText());
                // Hidden rather than disposed, so the same frame and its field contents can be
                // shown again.
                frame.setVisible(false);
            }
        });

        getContentPane().add(cancelButton);
        cancelButton.setBounds(150, 120, 100, 30);
        cancelButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent evt)
            {
                // Cancel discards nothing: edited text stays in the fields until a setter
                // overwrites it.
                frame.setVisible(false);
            }
        });
    }

    public final void setUpsName(String val)
    {
        upsNameField.setText(val);
    }

    public final void setDeviceName(String val)
    {
        deviceNameField.setText(val);
    }

    /**
     * Value 1 selects the on button; every other value, including 0 and negatives, selects the off
     * button.
     */
    public final void setShutdownType(int val)
    {
        switch (val)
        {
            case 1:
                modeOnButton.setSelected(true);
                break;
            default:
                modeOffButton.setSelected(true);
                break;
        }
    }

    public final void setShutdownDelay(int val)
    {
        // String concatenation turns the int into decimal text, e.g. 30 becomes "30"; the next two
        // setters do the same.
        shutdownDelayField.setText("" + val);
    }

    public final void setStartupDelay(int val)
    {
        startupDelayField.setText("" + val);
    }

    public final void setRebootDuration(int val)
    {
        rebootDurationField.setText("" + val);
    }

    public final void setAutoRestart(int val)
    {
        // Checked only for value 1; any other value clears the box.
        autoRestartCheckBox.setSelected(val == 1);
    }
}
