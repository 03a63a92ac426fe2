/*
 * Edits one enabled flag and one sound-file path per alarm level and saves both arrays to
 * ConfigSound.xml. The level combo picks which slot of enabledFlags and filePaths the checkbox and
 * text field show and edit. Changing level copies that slot into the controls, and editing a
 * control writes it back to the same slot. refresh and reset hand the panel's own array objects to
 * the shared AlarmConfig. loadSettings fills an AlarmConfig from the file without any panel.
 */
package app.settings;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import app.config.Mp3Player;
import app.ui.AlarmConfig;
import app.ui.BasePanel;

public final class SoundConfigPanel extends BasePanel {
    /**
     * =========================
     * PROPERTIES
     * =========================
     */

    @Override
    public final String getName() {
        return "Sound";
    }
    /**
     * =========================
     * CONSTRUCTOR
     * =========================
     */

    SoundConfigPanel(final AlarmConfig s) {

        // fileField is created by its field initializer, which runs before this constructor body,
        // so the listener added to its document below already has an object. refresh and reset
        // both write into this settings object.
        settings = s;
        // Initialize components

        // browse button
        JButton test = new JButton(ResourceBundle.getBundle("i18n/ManagerBundle").getString("apri"));
        test.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                if (jfc.showOpenDialog(SoundConfigPanel.this) == JFileChooser.APPROVE_OPTION) {
                    fileField.setText(jfc.getSelectedFile().getAbsolutePath());
                }
            }
        });

        // combo box containing various levels
        levelCombo = new JComboBox(AlarmConfig.alarmNames);
        // The combo index is used as the array index by every listener, so it must stay within the
        // arrays' length.
        levelCombo.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                // Setting the field's text fires the document listener below, which writes the
                // same text back into the newly selected slot.
                enabledCheckBox.setSelected(enabledFlags[levelCombo.getSelectedIndex()]);
                fileField.setText(filePaths[levelCombo.getSelectedIndex()]);
            }
        });

        // enabled checkbox
        enabledCheckBox = new JCheckBox(ResourceBundle.getBundle("i18n/ManagerBundle").getString("sound"));
        // Only the flag of the level shown in the combo changes.
        enabledCheckBox.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                enabledFlags[levelCombo.getSelectedIndex()] = enabledCheckBox.isSelected();
            }
        });

        // update arrays when text are being changed
        fileField.getDocument().addDocumentListener(new DocumentListener() {
            public final void insertUpdate(DocumentEvent e) {
                filePaths[levelCombo.getSelectedIndex()] = fileField.getText();
            }

            public final void removeUpdate(DocumentEvent e) {
                filePaths[levelCombo.getSelectedIndex()] = fileField.getText();
            }

            public final void changedUpdate(DocumentEvent e) {
                filePaths[levelCombo.getSelectedIndex()] = fileField.getText();
            }
        });

        JButton previewButton = new JButton(ResourceBundle.getBundle("i18n/ups").getString("test1"));
        previewButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                Mp3Player m = new Mp3Player();
                // Plays whatever path the field holds right now, even if refresh has not saved it
                // yet.
                m.play(fileField.getText());
            }
        });

        FormLayout layout = new FormLayout("200,10,90,10,90,100");
        DefaultFormBuilder dfb = new DefaultFormBuilder(layout);
        dfb.setDefaultDialogBorder();
        // The label comes first, then the combo spanning three of the six columns. The two empty
        // appends take up cells so that the preview button lands further along the grid.
        dfb.append(ResourceBundle.getBundle("i18n/ManagerBundle").getString("alarmlevel"), levelCombo, 3);
        dfb.append(enabledCheckBox);
        dfb.append(fileField);
        dfb.append(test);
        dfb.append("");
        dfb.append("");
        dfb.append(previewButton);

        add(dfb.getPanel());
    }
    /**
     * ================================================================
     * PRIVATE DATA
     * one enabled flag and one sound file per alarm level
     * ================================================================
     */
    private JCheckBox enabledCheckBox;
    private JTextField fileField = new JTextField();
    private JComboBox levelCombo;
    /**
     * Six slots each, one per alarm level. reset replaces both arrays with the ones read from the
     * file.
     */
    boolean[] enabledFlags = new boolean[6];
    String[] filePaths = new String[6];

    private AlarmConfig settings;

    @Override
    public final void refresh() {
        // get updates
        settings.scriptEnabled = enabledFlags;
        // The arrays themselves are assigned, not copies, so settings and this panel share them
        // and later panel edits reach settings without another refresh.
        settings.scriptPaths = filePaths;

        // save to file

        try {
            XMLEncoder xe = new XMLEncoder(
                    new BufferedOutputStream(
                            new FileOutputStream("ConfigSound.xml")));
            // Flags go first, then paths, and loadSettings and reset read them back in this order.
            xe.writeObject(enabledFlags);
            xe.writeObject(filePaths);
            xe.close();

        } catch (FileNotFoundException ex) {
            // Only a file that cannot be opened is caught. Settings were already updated above, so
            // they keep the new values even when saving fails.
            ex.printStackTrace();
        }
    }

    public static void loadSettings(final AlarmConfig as) {
        try {
            XMLDecoder xd = new XMLDecoder(
                    new BufferedInputStream(
                            new FileInputStream("ConfigSound.xml")));
            // A missing or unreadable file is only printed and leaves the object's arrays as they
            // were. A failure on the second read leaves the new flags with the old paths.
            as.scriptEnabled = (boolean[]) xd.readObject();
            as.scriptPaths = (String[]) xd.readObject();
            xd.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public final void reset() {

        try {
            XMLDecoder xd = new XMLDecoder(
                    new BufferedInputStream(
                            new FileInputStream("ConfigSound.xml")));
            enabledFlags = (boolean[]) xd.readObject();
            filePaths = (String[]) xd.readObject();
            // the level the combo box shows
            enabledCheckBox.setSelected(enabledFlags[levelCombo.getSelectedIndex()]);
            // The controls are refreshed by hand for the level already shown, because replacing
            // the arrays fires no combo event.
            fileField.setText(filePaths[levelCombo.getSelectedIndex()]);
            // Settings are switched only after the controls, so a failure before this point leaves
            // settings on their old arrays while the panel already uses the new ones.
            settings.scriptEnabled = enabledFlags;
            settings.scriptPaths = filePaths;
            xd.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
