/*
 * Keeps a small general-settings form in step with the file ConfigGeneral.xml, which is opened
 * relative to the working directory. The constructor lays out one server checkbox, three
 * alarm-mode radios that exclude each other and one popup checkbox. refresh writes their state as
 * three XML objects: a Boolean, then an Integer mode of 0, 1 or 2 for the selected radio, then a
 * Boolean. reset reads the objects back in that same order, so the two methods must always change
 * together.
 */
package app.settings;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import app.ui.BasePanel;

/**
 * ======================================
 * GENERAL
 * ======================================
 */

public final class GeneralConfigPanel extends BasePanel {

    /**
     * =========================
     * PROPERTIES
     * =========================
     */

    @Override
    public final String getName() {
        return "General";
    }
    /**
     * =========================
     * COMPONENTS
     * =========================
     */
    private JCheckBox serverCheckBox = new JCheckBox(ResourceBundle.getBundle("i18n/UPSAgentBundle").getString("serverenabled"));
    /**
     * The order of these radios matches the mode numbers 0, 1 and 2 that refresh writes and reset
     * reads.
     */
    private JRadioButton radioPirotecnico = new JRadioButton(ResourceBundle.getBundle("i18n/ManagerBundle").getString("pirotecnico"));
    private JRadioButton radioPopupBlock = new JRadioButton(ResourceBundle.getBundle("i18n/ManagerBundle").getString("popupblock"));
    private JRadioButton radioPopupNoBlock = new JRadioButton(ResourceBundle.getBundle("i18n/ManagerBundle").getString("popupnoblock"));
    private JCheckBox popupAlwaysCheckBox = new JCheckBox(ResourceBundle.getBundle("i18n/ManagerBundle").getString("popupalways"));

    /**
     * Lets only one mode radio be selected at a time, which is what makes refresh write a single
     * mode number.
     */
    private ButtonGroup radioGroup = new ButtonGroup();


    GeneralConfigPanel() {
        // There is one column, so each append below lands on its own row in the order the
        // components are appended.
        FormLayout layout = new FormLayout("500");
        DefaultFormBuilder dfb = new DefaultFormBuilder(layout);
        dfb.setDefaultDialogBorder();

        dfb.append(serverCheckBox);
        dfb.append(radioPirotecnico);
        dfb.append(radioPopupBlock);
        dfb.append(radioPopupNoBlock);
        dfb.append(popupAlwaysCheckBox);


        // association of radio buttons
        radioGroup.add(radioPirotecnico);
        radioGroup.add(radioPopupBlock);
        radioGroup.add(radioPopupNoBlock);
        // mode 0 until reset shows the saved one: the main window's own default, so OK always
        // writes a mode
        radioPirotecnico.setSelected(true);

        add(dfb.getPanel());
    }

    @Override
    public final void refresh() {
        // Replaces the file with the current form. If the output file cannot be opened, nothing is
        // written and the user sees an error dialog.
        try {
            XMLEncoder xe = new XMLEncoder(
                    new BufferedOutputStream(
                            new FileOutputStream("ConfigGeneral.xml")));
            xe.writeObject(serverCheckBox.isSelected());

            // Only the selected radio writes, so the second object is exactly one Integer; for
            // example, with the blocking popup radio selected it is 1.
            if (radioPirotecnico.isSelected()) {
                xe.writeObject(0);
            }
            if (radioPopupBlock.isSelected()) {
                xe.writeObject(1);
            }
            if (radioPopupNoBlock.isSelected()) {
                xe.writeObject(2);
            }
            xe.writeObject(popupAlwaysCheckBox.isSelected());
            xe.close();
        } catch (IOException ex) {
            javax.swing.JOptionPane.showMessageDialog(GeneralConfigPanel.this,
                    "Error in saving config file", "PowerNETGuard", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public final void reset() {
        // Reads the objects in the order refresh wrote them. Any failure, such as a missing file
        // or an object of another type, is only printed. Controls set before the failure keep
        // their new state and the rest keep their old one.
        try {
            XMLDecoder xd = new XMLDecoder(
                    new BufferedInputStream(
                            new FileInputStream("ConfigGeneral.xml")));
            serverCheckBox.setSelected((Boolean) xd.readObject());
            final Integer alarmType = (Integer) xd.readObject();

            // A value other than 0, 1 or 2 matches no case, so the current radio stays selected.
            switch (alarmType) {
                case 0:
                    radioPirotecnico.setSelected(true);
                    break;
                case 1:
                    radioPopupBlock.setSelected(true);
                    break;
                case 2:
                    radioPopupNoBlock.setSelected(true);
                    break;
            }

            popupAlwaysCheckBox.setSelected((Boolean) xd.readObject());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
