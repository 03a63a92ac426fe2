/*
 * Edits whether secure SNMP is on and its delay, stored as SecureSNMP and SecureSNMPDelay in the
 * Network section of the ini file. reset loads both into the check box and spinner; refresh shows
 * a localized warning and then writes them back.
 */
package app.settings;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import app.ui.BasePanel;
import app.config.IniFile;

/**
 * Settings panel for secure SNMP settings.
 */
public final class SecureSnmpPanel extends BasePanel
{
    SecureSnmpPanel()
    {
        FormLayout layout = new FormLayout("200,10,160,130");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
        builder.append(secureSnmpCheckBox);
        builder.nextLine();
        builder.append(
            ResourceBundle.getBundle("i18n/ManagerBundle").getString("ssnmptime"),
            delaySpinner);

        add(builder.getPanel());
    }

    @Override
    public final String getName()
    {
        return "Secure SNMP";
    }

    private JCheckBox secureSnmpCheckBox =
        new JCheckBox(ResourceBundle.getBundle("i18n/ManagerBundle").getString("enablessnmp"));
    /**
     * Delay starts at 60 and ranges from 0 to 65536 in steps of 1.
     */
    private JSpinner delaySpinner =
        new JSpinner(new SpinnerNumberModel(60, 0, 65536, 1));

    @Override
    public final void refresh()
    {
        // The warning comes before the save is tried, so it appears even when saving then fails.
        JOptionPane.showMessageDialog(
            this,
            ResourceBundle.getBundle("i18n/ups").getString("pleaseexiti18n"),
            "PowerNETGuard",
            JOptionPane.WARNING_MESSAGE);

        try
        {
            IniFile ini = new IniFile("jupsmon.ini");
            // Stored as a boolean, while reset reads back the string "1". It assumes setValue
            // writes 1 for true.
            ini.setValue("Network", "SecureSNMP", secureSnmpCheckBox.isSelected());
            ini.setValue("Network", "SecureSNMPDelay", ((Integer)delaySpinner.getValue()).intValue());
            ini.save("jupsmon.ini", " Java section");
        }
        catch (IOException ioe)
        {
            JOptionPane.showMessageDialog(this, "Error in saving config file", "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public final void reset()
    {
        try
        {
            IniFile ini = new IniFile("jupsmon.ini");
            // Only a stored value of exactly 1 turns the check box on.
            secureSnmpCheckBox.setSelected(ini.getValue("Network", "SecureSNMP").equals("1"));

            // An empty delay entry leaves the spinner at its current value, which is 60 on a fresh
            // panel; a non-empty entry must parse as an int.
            if (ini.getValue("Network", "SecureSNMPDelay").equals("") == false)
            {
                delaySpinner.setValue(Integer.parseInt(ini.getValue("Network", "SecureSNMPDelay")));
            }
        }
        catch (IOException ioe)
        {
            JOptionPane.showMessageDialog(this, "Error in loading config file", "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
        }
    }
}
