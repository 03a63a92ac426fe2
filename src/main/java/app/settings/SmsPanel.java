/*
 * Edits the SMS alert settings: for each of six alarm levels a list of recipient entries, plus the
 * serial port, centre, init string and send string used to send to them. The alarm level combo
 * chooses which vector of the recipients array the list shows and the add and remove buttons
 * change. refresh copies the form into the shared AlarmConfig and writes the same five objects to
 * ConfigSMS.xml. reset and the static loadSettings read those objects back in the same order:
 * reset fills the form as well, loadSettings only the config. The test button sends a fixed
 * message through SmsSender to each entry of the shown list.
 */
package app.settings;

import app.config.Platform;
import app.config.SmsSender;
import app.ui.AlarmConfig;
import app.ui.BasePanel;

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
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 *  Panel section for the SMS gateway settings.
 */

public final class SmsPanel extends BasePanel {

    private JList messageList;
    private JTextField initString;
    private JTextField smsCenter;
    private JTextField sendString;
    private JComboBox gmsPort;
    private JComboBox alarmLevel;
    private AlarmConfig settings;
    /**
     * One Vector of recipient strings per alarm level, indexed by the alarm level combo's selected
     * index. All six are created empty in the constructor.
     */
    private Vector[] recipients = new Vector[6];

	@Override
	public final String getName() {
		return "SMS";
	}

    SmsPanel (AlarmConfig config) {

        this.messageList = new JList();

        this.initString = new JTextField();
        this.smsCenter = new JTextField();
        this.sendString = new JTextField();
        this.gmsPort = new JComboBox();

        // The combo lists AlarmConfig.alarmNames and selects its first entry on creation, so level
        // 0 is shown until the user changes it.
        this.alarmLevel = new JComboBox (AlarmConfig.alarmNames);

        this.settings = config;

        for (int i = 0; i < this.recipients.length; i++) {
            this.recipients[i] = new Vector();
        }

        // Switching level shows that level's vector itself, not a copy, so later add and remove
        // clicks act on it directly.
        this.alarmLevel.addActionListener (new ActionListener() {
            public final void actionPerformed (ActionEvent e) {
                messageList.setListData (SmsPanel.this.recipients[SmsPanel.this.alarmLevel.getSelectedIndex()]);
            }
        });

        JScrollPane scrollPane1 = new JScrollPane();
        scrollPane1.setViewportView (this.messageList);

        JButton add = new JButton (ResourceBundle.getBundle ("i18n/ups").getString("add"));

        add.addActionListener (new ActionListener() {
            public final void actionPerformed (ActionEvent a) {
                // showInputDialog returns null when cancelled, so only a confirmed entry is
                // appended; an empty confirmed entry is added as an empty string. The list is
                // reloaded either way.
                String s = JOptionPane.showInputDialog (SmsPanel.this, ResourceBundle.getBundle ("i18n/ups").getString("insertsms"), "PowerNETGuard", JOptionPane.QUESTION_MESSAGE);
                if (s != null) {
                    SmsPanel.this.recipients[SmsPanel.this.alarmLevel.getSelectedIndex()].addElement (s);
                }
                messageList.setListData (SmsPanel.this.recipients[SmsPanel.this.alarmLevel.getSelectedIndex()]);
             }
        });

        JButton remove = new JButton (ResourceBundle.getBundle ("i18n/ups").getString("remove"));

        remove.addActionListener (new ActionListener() {
            public final void actionPerformed (ActionEvent e) {
                // removeElement takes out the first equal entry, so of two identical entries only
                // one goes per click.
                String s = (String)messageList.getSelectedValue();
                if (s != null) {
                    SmsPanel.this.recipients[SmsPanel.this.alarmLevel.getSelectedIndex()].removeElement (s);
                }
                messageList.setListData (SmsPanel.this.recipients[SmsPanel.this.alarmLevel.getSelectedIndex()]);
            }
        });

        JButton testSms = new JButton (ResourceBundle.getBundle ("i18n/ups").getString("test1"));

        testSms.addActionListener (new ActionListener() {
            public final void actionPerformed (ActionEvent e) {
                // One send per entry of the list as shown, which holds the selected level's
                // recipients. An empty list sends nothing.
                for (int i = 0; i < messageList.getModel().getSize(); i++) {
                    SmsSender.send ((String)gmsPort.getSelectedItem(), smsCenter.getText(), initString.getText(), sendString.getText(), (String)messageList.getModel().getElementAt (i), "Test message from PowerNETGuard");
                }
            }
        });

        // The port combo is filled once, with the names returned at construction.
        String[] list = Platform.getSerialPortNames();

        for (int i = 0; i < list.length; i++) {
            this.gmsPort.addItem (list[i]);
        }

        // Each labelled field below starts after its label and gap and spans three columns.
        FormLayout layout = new FormLayout ("200,10,90,10,90,100");

        DefaultFormBuilder builder = new DefaultFormBuilder (layout);

        builder.setDefaultDialogBorder();

        builder.append (ResourceBundle.getBundle ("i18n/ManagerBundle").getString("alarmlevel"), this.alarmLevel, 3);
        builder.appendSeparator (ResourceBundle.getBundle ("i18n/ups").getString("sms"));
        builder.append (scrollPane1, 5);
        builder.nextLine();
        // The empty label fills the label column so that the two buttons sit under the field.
        builder.append ("");
        builder.append (add, remove);
        builder.append (ResourceBundle.getBundle ("i18n/ups").getString("gmsport"), this.gmsPort, 3);
        builder.append (ResourceBundle.getBundle ("i18n/ups").getString("smscenter"), this.smsCenter, 3);
        builder.append (ResourceBundle.getBundle ("i18n/ups").getString("initstring"), this.initString, 3);
        builder.append (ResourceBundle.getBundle ("i18n/ups").getString("sendstring"), this.sendString, 3);
        builder.append ("");
        builder.append ("");
        builder.append (testSms);

        add (builder.getPanel());
    }

    @Override
    public final void refresh() {

        // The config receives the panel's own array, not a copy, so later add and remove clicks
        // change settings.smsTargets too.
        this.settings.smsTargets = this.recipients;
        this.settings.smsHost = (String)this.gmsPort.getSelectedItem();
        this.settings.smsUser = this.smsCenter.getText();
        this.settings.smsPassword = this.initString.getText();
        this.settings.smsSender = this.sendString.getText();

        XMLEncoder encoder;

        try {

            // The five objects go out in a fixed order: recipients array, port name, centre, init
            // string, send string. reset and loadSettings read and cast them in that order, so a
            // change here must be made there too.
            encoder = new XMLEncoder (new BufferedOutputStream (new FileOutputStream ("ConfigSMS.xml")));

            encoder.writeObject (this.recipients);
            encoder.writeObject ((String)this.gmsPort.getSelectedItem());
            encoder.writeObject (this.smsCenter.getText());
            encoder.writeObject (this.initString.getText());
            encoder.writeObject (this.sendString.getText());

            encoder.close();
        }
        catch (FileNotFoundException fileNotFound) {
            // Only a file that can't be opened for writing is caught; by then the config fields
            // above are already updated.
            fileNotFound.printStackTrace();
        }
    }

    /**
     * Fills the config from ConfigSMS.xml without needing a panel. Any failure, such as a missing
     * file or a cast that doesn't match, is printed, and the fields read before it keep their new
     * values.
     */
    public static void loadSettings (AlarmConfig config) {

        XMLDecoder decoder;

        try {

            decoder = new XMLDecoder (new BufferedInputStream (new FileInputStream ("ConfigSMS.xml")));

            config.smsTargets = (Vector[])decoder.readObject();
            config.smsHost = (String)decoder.readObject();
            config.smsUser = (String)decoder.readObject();
            config.smsPassword = (String)decoder.readObject();
            config.smsSender = (String)decoder.readObject();

            decoder.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public final void reset() {

        XMLDecoder decoder;

        try {

            decoder = new XMLDecoder (new BufferedInputStream (new FileInputStream ("ConfigSMS.xml")));

            // The decoded array replaces the panel's own, so the vectors made in the constructor
            // are dropped.
            this.recipients = (Vector[])decoder.readObject();
            // After a reload the list shows the level the alarm level combo shows.
            this.messageList.setListData (this.recipients[this.alarmLevel.getSelectedIndex()]);
            // If the stored name is not among the listed ports, the combo keeps its previous
            // selection.
            this.gmsPort.setSelectedItem ((String)decoder.readObject());
            this.smsCenter.setText ((String)decoder.readObject());
            this.initString.setText ((String)decoder.readObject());
            this.sendString.setText ((String)decoder.readObject());

            // The config is filled from the form after loading rather than from the file, so an
            // unknown port name leaves smsHost at the port still shown.
            this.settings.smsTargets = this.recipients;
            this.settings.smsHost = (String)this.gmsPort.getSelectedItem();
            this.settings.smsUser = this.smsCenter.getText();
            this.settings.smsPassword = this.initString.getText();
            this.settings.smsSender = this.sendString.getText();

            decoder.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}
}
