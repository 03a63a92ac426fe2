/*
 * Edits the built-in web server's settings, namely an enable flag, a character encoding chosen
 * from the charsets the JVM offers, and a port, and keeps them in the Network section of
 * jupsmon.ini. refresh opens the file, sets the three keys and saves it under the same name. reset
 * opens it and pushes the stored values into the controls. An IOException in either direction is
 * shown in an error dialog.
 */
package app.settings;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import app.config.IniFile;
import app.ui.BasePanel;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Settings page for the built-in web server.
 */
public final class WebSettingsPanel extends BasePanel {

    /**
     * @return name
     */
    @Override
    public final String getName() {
        return "WEB";
    }

    private JCheckBox webEnabledBox = new JCheckBox(ResourceBundle
            .getBundle("i18n/ManagerBundle").getString("enableweb"));

    /**
     * Items are Charset objects; refresh and reset match them by displayName, not by the object.
     */
    private JComboBox charsetBox = new JComboBox(new Vector(Charset
            .availableCharsets().values()));

    /**
     * Starts at 80 and allows 0 to 65536 in steps of 1.
     */
    private JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(80, 0,
            65536, 1));

    WebSettingsPanel() {
        FormLayout layout = new FormLayout("200,10,160,130");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();

        builder.append(this.webEnabledBox);
        builder.nextLine();
        builder.append("Character encoding", this.charsetBox);
        builder.append(ResourceBundle.getBundle("i18n/ManagerBundle").getString(
                "cusport"), this.portSpinner);

        add(builder.getPanel());

    }

    /**
     * Writes the web settings to jupsmon.ini.
     */
    @Override
    public final void refresh() {
        try {

            IniFile ini = new IniFile("jupsmon.ini");

            // reset treats only the stored text "1" as enabled.
            ini.setValue("Network", "WEB", this.webEnabledBox.isSelected());
            ini.setValue("Network", "WEBcharencoding", ((Charset) this.charsetBox
                    .getSelectedItem()).displayName());
            // The spinner's value is an Integer because its model was built from int values.
            ini.setValue("Network", "WEBPort", ((Integer) this.portSpinner
                    .getValue()).intValue());
            ini.save("jupsmon.ini", " Java section");

        } catch (IOException exc) {
            JOptionPane.showMessageDialog(this,
                    "Error in saving config file", "PowerNETGuard",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Loads the web settings from jupsmon.ini.
     */
    @Override
    public final void reset() {
        try {
            IniFile ini = new IniFile("jupsmon.ini");

            // Any stored value other than "1", including an empty string, leaves the box unticked.
            this.webEnabledBox.setSelected(ini.getValue("Network", "WEB")
                    .equals("1"));

            String encoding = ini.getValue("Network", "WEBcharencoding");
            // Compares each item's displayName with the stored name; with no match the current
            // selection stays, and the loop does not stop early, so the last match wins.
            for (int i = 0; i < this.charsetBox.getItemCount(); i++) {
                if (encoding.equals(((Charset) this.charsetBox.getItemAt(i))
                        .displayName())) {
                    this.charsetBox.setSelectedIndex(i);
                }
            }
            // An empty WEBPort keeps the spinner's current value, which is 80 until a port has
            // been set.
            if (!ini.getValue("Network", "WEBPort").equals("")) {
                this.portSpinner.setValue(Integer.parseInt(ini.getValue("Network",
                        "WEBPort")));
            }
        } catch (IOException exc) {
            // Shown with this panel as parent; the controls keep whatever values were set before
            // the error.
            JOptionPane.showMessageDialog(this,
                    "Error in loading config file", "PowerNETGuard",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
