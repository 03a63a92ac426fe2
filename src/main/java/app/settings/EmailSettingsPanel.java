/*
 * Edits e-mail alert settings: a recipient list for each alarm level, the SMTP server and sender,
 * an authentication checkbox, and a username and password. The combo box picks which per-level
 * Vector the JList shows, and the add and remove buttons edit that Vector and then show it again.
 * refresh copies the form into the shared AlarmConfig and writes the same six values to
 * ConfigEmail.xml in a fixed order. reset and the static loadSettings read them back in that same
 * order, so the write and read sequences must stay in step. The test button sends a message to
 * each address on screen.
 */
package app.settings;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import app.mail.MailSender;
import app.ui.AlarmConfig;
import app.ui.BasePanel;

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
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Settings page for e-mail notifications.
 */
public final class EmailSettingsPanel extends BasePanel {

    /**
     * @return name
     */
    @Override
    public final String getName() {
        return "Email"; 
    }

    /**
     * The configuration shared with the caller; refresh and reset write into its fields.
     */
    private AlarmConfig config;
    /**
     * Recipient addresses, one list per alarm level.
     */
    private Vector[] recipientLists = new Vector[6];

    /**
     * Shows the Vector for the selected level; its data is set again with setListData after each
     * change, so it matches recipientLists at the current index.
     */
    private JList recipientList = new JList();
    
    /**
     * Decides whether the test button sends with the username and password; refresh also stores
     * its state as config.mailEnabled.
     */
    private JCheckBox authCheckBox;
    private JTextField usernameField = new JTextField();
    private JPasswordField passwordField = new JPasswordField();
    private JTextField smtpServerField = new JTextField();
    private JTextField smtpSenderField = new JTextField();
    
    /**
     * Its selected index is used directly as the index into recipientLists, so item i of the box
     * edits the Vector at position i.
     */
    private JComboBox alarmLevelBox =
        new JComboBox(AlarmConfig.alarmNames);
    
    /**
     * Builds the form; config1 is kept but not read or written until refresh or reset.
     */
    EmailSettingsPanel(final AlarmConfig config1) {
        super();
        this.config = config1;

        // Each level starts with an empty Vector, so the handlers never index a null entry before
        // reset loads saved lists.
        for (int i = 0; i < this.recipientLists.length; i++) {
            this.recipientLists[i] = new Vector();
        }
        // Changing the level only swaps which Vector the JList shows; nothing is copied.
        this.alarmLevelBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ae) {
                recipientList.setListData(recipientLists[alarmLevelBox.getSelectedIndex()]);
            }
        });

        JScrollPane jsp = new JScrollPane(); 
        jsp.setViewportView(this.recipientList);
        this.authCheckBox = new JCheckBox(ResourceBundle
                .getBundle("i18n/ManagerBundle").getString("authentication"));
        JButton addButton = new JButton(ResourceBundle
                .getBundle("i18n/ups").getString("add"));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                String newEmail = JOptionPane
                        .showInputDialog(EmailSettingsPanel.this,
                                ResourceBundle.getBundle("i18n/ups").getString(
                                        "insertemail"), "PowerNETGuard",
                                JOptionPane.QUESTION_MESSAGE);
                // showInputDialog returns null when the dialog is cancelled, so nothing is added;
                // text confirmed with OK is added as entered, even if empty or already listed.
                if (newEmail != null) {
                    recipientLists[alarmLevelBox.getSelectedIndex()].addElement(newEmail);
                }
                // The JList is given the Vector again so it picks up the new element.
                recipientList.setListData(recipientLists[alarmLevelBox.getSelectedIndex()]);

            }
        });

        JButton removeButton = new JButton(ResourceBundle
                .getBundle("i18n/ups").getString("remove"));
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                // With no row selected this is null and the list is only shown again;
                // removeElement drops only the first equal address, so with duplicates one copy
                // stays.
                String value = (String) recipientList.getSelectedValue();
                if (value != null) {
                    recipientLists[alarmLevelBox.getSelectedIndex()].removeElement(value);
                    
                }
                recipientList.setListData(recipientLists[alarmLevelBox.getSelectedIndex()]);
            }
        });

        JButton testButton = new JButton(ResourceBundle
                .getBundle("i18n/ups").getString("test1"));
        testButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Walks the displayed model, so only the recipients of the level selected right
                // now get a test message, built from the current field values rather than the
                // saved configuration.
                for(int i=0;i<recipientList.getModel().getSize();i++) {
                    // With the box ticked the username and password go in as two extra arguments;
                    // otherwise the five-argument send is used.
                    if(authCheckBox.isSelected()) {
                        MailSender.send(smtpServerField.getText(),
                                smtpSenderField.getText(),
                                ((String) recipientList.getModel().getElementAt(
                                        i)), "Test", "Test message", 
                                        usernameField.getText(), 
                                        passwordField.getText());
                    } else {
                        MailSender.send(smtpServerField.getText(),
                                smtpSenderField.getText(), 
                                ((String) recipientList.getModel().getElementAt(
                                        i)), "Test", "Test message");
                    }
                    
                }
            }
        });

        // Six columns; the spans of 3 and 5 given to append below count across these columns,
        // including the 10-wide gaps.
        FormLayout layout = new FormLayout("200,10,90,10,90,100");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
        builder.append(ResourceBundle.getBundle("i18n/ManagerBundle").getString(
                "alarmlevel"), this.alarmLevelBox, 3);
        builder.appendSeparator(ResourceBundle.getBundle("i18n/ups").getString(
                "email"));
        builder.append(jsp, 5);
        builder.nextLine();
        // The empty label fills the label column, so the Add and Remove buttons line up under the
        // fields.
        builder.append("");
        builder.append(addButton, removeButton);
        builder.append(ResourceBundle.getBundle("i18n/ups").getString(
                "smtpsender"), this.smtpSenderField, 3);
        builder.append(ResourceBundle.getBundle("i18n/ups").getString(
                "smtpserver"), this.smtpServerField, 3);
        builder.append(this.authCheckBox);
        builder.nextLine();
        builder.append(ResourceBundle.getBundle("i18n/ManagerBundle").getString(
                "username"), this.usernameField, 3);
        builder.append(ResourceBundle.getBundle("i18n/ManagerBundle").getString(
                "password"),this.passwordField, 3);
        // Two empty labels move the cursor along the row before the test button is placed.
        builder.append("");
        builder.append("");
        builder.append(testButton);
        add(builder.getPanel());
    }

    /**
     * Applies the e-mail settings and writes them to ConfigEmail.xml.
     */
    @Override
    public final void refresh() {
        // Assigns the array itself, so later edits in the panel also show in config.trapTargets
        // until reset replaces the array.
        this.config.trapTargets = this.recipientLists;
        this.config.smtpHost = this.smtpServerField.getText();
        this.config.mailFrom = this.smtpSenderField.getText();
        this.config.mailEnabled = this.authCheckBox.isSelected();
        this.config.smtpUser = usernameField.getText();
        this.config.smtpPassword = passwordField.getText();

        try {
            // FileOutputStream replaces ConfigEmail.xml in the working directory; if it cannot be
            // opened, the stack trace is printed, nothing is written, and the config fields set
            // above keep their new values.
            XMLEncoder encoder = new XMLEncoder(
                    new BufferedOutputStream(
                        new FileOutputStream("ConfigEmail.xml")));
            // Order is lists, server, sender, flag, username, password, and both readers cast in
            // this order, so changing it makes loading fail with a ClassCastException; the boolean
            // is autoboxed to Boolean.
            encoder.writeObject(this.recipientLists);
            encoder.writeObject(this.smtpServerField.getText());
            encoder.writeObject(this.smtpSenderField.getText());
            encoder.writeObject(this.authCheckBox.isSelected());
            encoder.writeObject(usernameField.getText());
            encoder.writeObject(passwordField.getText());
            // Closing flushes the buffered stream and ends the XML document.
            encoder.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads the e-mail settings from ConfigEmail.xml into the given configuration.
     */
    public static void loadSettings(AlarmConfig alarmConfig){
        // Needs no panel instance. Any failure, such as a missing file or a failed cast, is
        // printed, and the fields assigned before it keep their new values.
        try {
            XMLDecoder decoder =
                new XMLDecoder(new BufferedInputStream(
                        new FileInputStream("ConfigEmail.xml")));
            alarmConfig.trapTargets = (Vector[])decoder.readObject();
            alarmConfig.smtpHost = (String)decoder.readObject();
            alarmConfig.mailFrom = (String)decoder.readObject();
            alarmConfig.mailEnabled = (Boolean)decoder.readObject();
            alarmConfig.smtpUser = (String)decoder.readObject();
            alarmConfig.smtpPassword = (String)decoder.readObject();
            decoder.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the e-mail settings from ConfigEmail.xml into the form and the configuration.
     */
    @Override
    public final void reset() {
        // Reads the same sequence as loadSettings, but fills the form first and copies the form
        // into config afterwards, so config ends up with what refresh would write.
        try {
            XMLDecoder decoder =
                new XMLDecoder(new BufferedInputStream(
                        new FileInputStream("ConfigEmail.xml")));
            // The loaded array replaces the one built in the constructor; the listeners read the
            // field on each event and so use the new array.
            this.recipientLists = (Vector[]) decoder.readObject();
            // The list shows the level the combo box shows.
            recipientList.setListData(this.recipientLists[alarmLevelBox.getSelectedIndex()]);
            this.smtpServerField.setText((String)decoder.readObject());
            this.smtpSenderField.setText((String)decoder.readObject());
            this.authCheckBox.setSelected((Boolean)decoder.readObject());
            usernameField.setText((String)decoder.readObject());
            passwordField.setText((String)decoder.readObject());
            // Reached only after all six reads succeed; a failure part-way leaves the form partly
            // updated but config unchanged.
            this.config.trapTargets = this.recipientLists;
            this.config.smtpHost = this.smtpServerField.getText();
            this.config.mailFrom = this.smtpSenderField.getText();
            this.config.mailEnabled = this.authCheckBox.isSelected();
            this.config.smtpUser = usernameField.getText();
            this.config.smtpPassword = passwordField.getText();
            decoder.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
