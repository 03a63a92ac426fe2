/*
 * Edits and saves the connection settings: local serial mode or remote SNMP mode, the SNMP port,
 * the polling time, the GET and SET community strings, and for eight devices an enable box, an
 * address and a description. The constructor places every component at a fixed position and calls
 * initListeners to attach the listeners and fill the port list. It then restores the values from
 * ConfigIRMS.xml with XMLDecoder. OK writes the same values back with XMLEncoder in the same
 * order, calls the owning IrmsToolsFrame's stop() and closes. The radio listeners enable
 * components by their position in the content pane, so the order of the add calls is part of the
 * behaviour.
 */
package app.pdu;

import app.config.Platform;
import app.layout.WindowUtils;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public final class ConnectionDialog extends JDialog {
	/**
	 * The two radios share modeGroup, so selecting one deselects the other, and each of the two
	 * buttons fires its own item listener.
	 */
	private JRadioButton localRadio = new JRadioButton();
	private JRadioButton remoteRadio = new JRadioButton();
	private ButtonGroup modeGroup = new ButtonGroup();
	private JLabel serialPortLabel = new JLabel();
	private JComboBox serialPortCombo = new JComboBox();
	private JLabel snmpPortLabel = new JLabel();
	private JTextField snmpPortField = new JTextField();
	private JLabel pollingLabel = new JLabel();
	private JTextField pollingField = new JTextField();
	private JTextField getCommunityField = new JTextField();
	private JTextField setCommunityField = new JTextField();
	private JLabel enableDeviceLabel = new JLabel();
	private JLabel addressLabel = new JLabel();
	private JLabel descriptionLabel = new JLabel();
	private JLabel getCommunityLabel = new JLabel();
	private JLabel setCommunityLabel = new JLabel();
	private JCheckBox relayCheck0 = new JCheckBox();
	private JCheckBox relayCheck1 = new JCheckBox();
	private JCheckBox relayCheck2 = new JCheckBox();
	private JCheckBox relayCheck3 = new JCheckBox();
	private JCheckBox relayCheck4 = new JCheckBox();
	private JCheckBox relayCheck5 = new JCheckBox();
	private JCheckBox relayCheck6 = new JCheckBox();
	private JCheckBox relayCheck7 = new JCheckBox();
	private JTextField relayAddress0 = new JTextField();
	private JTextField relayAddress1 = new JTextField();
	private JTextField relayAddress2 = new JTextField();
	private JTextField relayAddress3 = new JTextField();
	private JTextField relayAddress4 = new JTextField();
	private JTextField relayAddress5 = new JTextField();
	private JTextField relayAddress6 = new JTextField();
	private JTextField relayAddress7 = new JTextField();
	private JTextField relayDescription0 = new JTextField();
	private JTextField relayDescription1 = new JTextField();
	private JTextField relayDescription2 = new JTextField();
	private JTextField relayDescription3 = new JTextField();
	private JTextField relayDescription4 = new JTextField();
	private JTextField relayDescription5 = new JTextField();
	private JTextField relayDescription6 = new JTextField();
	private JTextField relayDescription7 = new JTextField();
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();

	public ConnectionDialog(JFrame frame) {
		super(frame, "IRMS Connection", true);
		try {
			// There is no layout manager, so each component keeps exactly the bounds set below;
			// moving one means editing its rectangle by hand.
			getContentPane().setLayout(null);
			modeGroup.add(localRadio);
			localRadio.setText("Local");
			localRadio.setBounds(new Rectangle(30, 30, 117, 20));
			modeGroup.add(remoteRadio);
			remoteRadio.setText("Remote (SNMP)");
			remoteRadio.setBounds(new Rectangle(30, 60, 117, 20));
			serialPortLabel.setText("Serial port");
			serialPortLabel.setBounds(new Rectangle(200, 30, 78, 20));
			serialPortCombo.setBounds(new Rectangle(300, 30, 120, 20));
			snmpPortLabel.setText("SNMP port");
			snmpPortLabel.setBounds(new Rectangle(200, 60, 130, 20));
			snmpPortField.setText("161");
			snmpPortField.setBounds(new Rectangle(350, 60, 70, 20));
			pollingLabel.setText("Polling time (sec.)");
			pollingLabel.setBounds(new Rectangle(200, 90, 130, 20));
			pollingField.setText("5");
			pollingField.setBounds(new Rectangle(350, 90, 70, 20));
			getCommunityLabel.setText("GET community");
			getCommunityLabel.setBounds(new Rectangle(30, 120, 100, 20));
			getCommunityField.setText("public");
			getCommunityField.setBounds(new Rectangle(130, 120, 70, 20));
			setCommunityLabel.setText("SET community");
			setCommunityLabel.setBounds(new Rectangle(250, 120, 100, 20));
			setCommunityField.setText("private");
			setCommunityField.setBounds(new Rectangle(350, 120, 70, 20));
			enableDeviceLabel.setText("Enable device");
			enableDeviceLabel.setBounds(new Rectangle(35, 150, 117, 26));
			addressLabel.setText("IP address or Hostname");
			addressLabel.setBounds(new Rectangle(150, 150, 120, 20));
			descriptionLabel.setText("Description");
			descriptionLabel.setBounds(new Rectangle(300, 150, 120, 20));
			relayCheck0.setText("0");
			relayCheck0.setBounds(new Rectangle(60, 180, 60, 20));
			relayCheck1.setText("1");
			relayCheck1.setBounds(new Rectangle(60, 210, 60, 20));
			relayCheck2.setText("2");
			relayCheck2.setBounds(new Rectangle(60, 240, 60, 20));
			relayCheck3.setText("3");
			relayCheck3.setBounds(new Rectangle(60, 270, 60, 20));
			relayCheck4.setText("4");
			relayCheck4.setBounds(new Rectangle(60, 300, 60, 20));
			relayCheck5.setText("5");
			relayCheck5.setBounds(new Rectangle(60, 330, 60, 20));
			relayCheck6.setText("6");
			relayCheck6.setBounds(new Rectangle(60, 360, 60, 20));
			relayCheck7.setText("7");
			relayCheck7.setBounds(new Rectangle(60, 390, 60, 20));
			relayAddress0.setBounds(new Rectangle(150, 180, 120, 20));
			relayAddress1.setBounds(new Rectangle(150, 210, 120, 20));
			relayAddress2.setBounds(new Rectangle(150, 240, 120, 20));
			relayAddress3.setBounds(new Rectangle(150, 270, 120, 20));
			relayAddress4.setBounds(new Rectangle(150, 300, 120, 20));
			relayAddress5.setBounds(new Rectangle(150, 330, 120, 20));
			relayAddress6.setBounds(new Rectangle(150, 360, 120, 20));
			relayAddress7.setBounds(new Rectangle(150, 390, 120, 20));
			relayDescription0.setBounds(new Rectangle(300, 180, 120, 20));
			relayDescription1.setBounds(new Rectangle(300, 210, 120, 20));
			relayDescription2.setBounds(new Rectangle(300, 240, 120, 20));
			relayDescription3.setBounds(new Rectangle(300, 270, 120, 20));
			relayDescription4.setBounds(new Rectangle(300, 300, 120, 20));
			relayDescription5.setBounds(new Rectangle(300, 330, 120, 20));
			relayDescription6.setBounds(new Rectangle(300, 360, 120, 20));
			relayDescription7.setBounds(new Rectangle(300, 390, 120, 20));
			okButton.setText("OK");
			okButton.setBounds(new Rectangle(80, 440, 100, 30));
			cancelButton.setText("Cancel");
			cancelButton.setBounds(new Rectangle(280, 440, 100, 30));
			// The add order fixes each component's index in getComponents(): 0-1 radios, 2-3
			// serial port label and combo, 4-13 SNMP, polling and community rows plus two column
			// headings, 14-21 check boxes, 22-29 address fields, 30-38 description heading and
			// fields, 39-40 buttons. The radio listeners switch components by these indices, so
			// inserting or reordering an add changes which components they enable.
			getContentPane().add(localRadio, null);
			getContentPane().add(remoteRadio, null);
			getContentPane().add(serialPortLabel, null);
			getContentPane().add(serialPortCombo, null);
			getContentPane().add(snmpPortLabel, null);
			getContentPane().add(snmpPortField, null);
			getContentPane().add(pollingLabel, null);
			getContentPane().add(pollingField, null);
			getContentPane().add(getCommunityLabel, null);
			getContentPane().add(getCommunityField, null);
			getContentPane().add(setCommunityLabel, null);
			getContentPane().add(setCommunityField, null);
			getContentPane().add(enableDeviceLabel, null);
			getContentPane().add(addressLabel, null);
			getContentPane().add(relayCheck0, null);
			getContentPane().add(relayCheck1, null);
			getContentPane().add(relayCheck2, null);
			getContentPane().add(relayCheck3, null);
			getContentPane().add(relayCheck4, null);
			getContentPane().add(relayCheck5, null);
			getContentPane().add(relayCheck6, null);
			getContentPane().add(relayCheck7, null);
			getContentPane().add(relayAddress0, null);
			getContentPane().add(relayAddress1, null);
			getContentPane().add(relayAddress2, null);
			getContentPane().add(relayAddress3, null);
			getContentPane().add(relayAddress4, null);
			getContentPane().add(relayAddress5, null);
			getContentPane().add(relayAddress6, null);
			getContentPane().add(relayAddress7, null);
			getContentPane().add(descriptionLabel, null);
			getContentPane().add(relayDescription0, null);
			getContentPane().add(relayDescription1, null);
			getContentPane().add(relayDescription2, null);
			getContentPane().add(relayDescription3, null);
			getContentPane().add(relayDescription4, null);
			getContentPane().add(relayDescription5, null);
			getContentPane().add(relayDescription6, null);
			getContentPane().add(relayDescription7, null);
			getContentPane().add(okButton, null);
			getContentPane().add(cancelButton, null);
			
			// This must run before loading. The combo must already hold the port names for
			// setSelectedItem to match the saved one, and the radio listeners must be attached so
			// that restoring the mode also sets which fields are enabled.
			initListeners();
			XMLDecoder dec;
			try {
				// Values are read in exactly the order the OK handler writes them, 31 objects in
				// all. A change of order on either side makes a cast fail or fills the wrong
				// fields.
				dec = new XMLDecoder(new BufferedInputStream(new FileInputStream("ConfigIRMS.xml")));
				// The first object is true for local mode. Selecting a radio fires its item
				// listener, which enables or disables the dependent fields.
				Boolean b = (Boolean) dec.readObject();
				if (b.booleanValue())
					localRadio.setSelected(true);
				else
					remoteRadio.setSelected(true);
				// The combo is not editable, so the saved port is shown only if this platform
				// still reports a port of that name; otherwise the current selection stays.
				serialPortCombo.setSelectedItem(dec.readObject());
				snmpPortField.setText((String) dec.readObject());
				pollingField.setText((String) dec.readObject());
				getCommunityField.setText((String) dec.readObject());
				setCommunityField.setText((String) dec.readObject());
				relayAddress0.setText((String) dec.readObject());
				relayAddress1.setText((String) dec.readObject());
				relayAddress2.setText((String) dec.readObject());
				relayAddress3.setText((String) dec.readObject());
				relayAddress4.setText((String) dec.readObject());
				relayAddress5.setText((String) dec.readObject());
				relayAddress6.setText((String) dec.readObject());
				relayAddress7.setText((String) dec.readObject());
				relayDescription0.setText((String) dec.readObject());
				relayDescription1.setText((String) dec.readObject());
				relayDescription2.setText((String) dec.readObject());
				relayDescription3.setText((String) dec.readObject());
				relayDescription4.setText((String) dec.readObject());
				relayDescription5.setText((String) dec.readObject());
				relayDescription6.setText((String) dec.readObject());
				relayDescription7.setText((String) dec.readObject());
				
				// The eight enable flags come after all the addresses and descriptions, not row by
				// row.
				relayCheck0.setSelected(((Boolean) dec.readObject()).booleanValue());
				relayCheck1.setSelected(((Boolean) dec.readObject()).booleanValue());
				relayCheck2.setSelected(((Boolean) dec.readObject()).booleanValue());
				relayCheck3.setSelected(((Boolean) dec.readObject()).booleanValue());
				relayCheck4.setSelected(((Boolean) dec.readObject()).booleanValue());
				relayCheck5.setSelected(((Boolean) dec.readObject()).booleanValue());
				relayCheck6.setSelected(((Boolean) dec.readObject()).booleanValue());
				relayCheck7.setSelected(((Boolean) dec.readObject()).booleanValue());
				
				// The config file is the only source shown that restores this array. If the file
				// is missing, ConfigStore.ampereThresholds keeps whatever value it already had.
				ConfigStore.ampereThresholds = (int[]) dec.readObject();
				dec.close();
				// Brings each address field's enabled state in line with its check box and the
				// loaded mode.
				setRelayFieldsEnabled();
			} 
			catch (Exception ex) {
			  // If nothing could be read, for example because the file is missing, neither radio
			  // is selected and no listener has run, so every field keeps its default enabled
			  // state.
			  ex.printStackTrace();
			}
			// A file that is missing, of an older layout or cut short leaves the fields read so
			// far; the dialog is sized and centred all the same.
			WindowUtils.centerWindow(this, 460, 520);
		}
		catch (Exception e) {
			// Errors during layout or listener setup are only printed; the constructor still
			// returns the dialog.
			e.printStackTrace();
		}
	}

	/**
	 * Attaches the listeners for the mode radios, the row check boxes and the two buttons, and
	 * fills the serial port combo.
	 */
	private final void initListeners() {
		localRadio.addItemListener(
				new ItemListener() {
					// Local mode enables the serial port pair and disables indices 4 to 29, from
					// the SNMP settings through the address fields. The listener ignores the
					// event's state change, so it also runs when localRadio is deselected.
					public final void itemStateChanged(ItemEvent e) {
						Component[] cmp = getContentPane().getComponents();
						cmp[2].setEnabled(true);	// serialPortLabel
						cmp[3].setEnabled(true);	// serialPortCombo
						// The bound of 30 stops before the description heading, so the description
						// fields stay enabled in both modes.
						for (int i = 4; i < 30; i++)	// SNMP settings and relay rows
							cmp[i].setEnabled(false);
					}
			});
		remoteRadio.addItemListener(
				new ItemListener() {
					public final void itemStateChanged(ItemEvent e) {
						Component[] cmp = getContentPane().getComponents();
						cmp[2].setEnabled(false);	// serialPortLabel
						cmp[3].setEnabled(false);	// serialPortCombo
						for (int i = 4; i < 30; i++)	// SNMP settings and relay rows
							cmp[i].setEnabled(true);
						// The loop above has just enabled every address field; this call disables
						// them again for the rows whose box is unticked.
						setRelayFieldsEnabled();
					}
				});
		
		// Each toggler follows later clicks on its box; the enabled state at load time is set by
		// setRelayFieldsEnabled instead.
		relayCheck0.addItemListener(new RelayFieldToggler(relayAddress0));
		relayCheck1.addItemListener(new RelayFieldToggler(relayAddress1));
		relayCheck2.addItemListener(new RelayFieldToggler(relayAddress2));
		relayCheck3.addItemListener(new RelayFieldToggler(relayAddress3));
		relayCheck4.addItemListener(new RelayFieldToggler(relayAddress4));
		relayCheck5.addItemListener(new RelayFieldToggler(relayAddress5));
		relayCheck6.addItemListener(new RelayFieldToggler(relayAddress6));
		relayCheck7.addItemListener(new RelayFieldToggler(relayAddress7));
		
		// This runs once per dialog, so the combo lists the ports that are present when the dialog
		// is built.
		String portNames[] = Platform.getSerialPortNames();
		for(int cnt = 0 ; cnt < portNames.length; cnt++)
			serialPortCombo.addItem(portNames[cnt]);
		
		okButton.addActionListener(
				new ActionListener() {
					public final void actionPerformed(ActionEvent e) {
						try {
							// Writes the same 31 values in the order the constructor reads them;
							// FileOutputStream truncates any existing file before writing.
							XMLEncoder enc = new XMLEncoder(new BufferedOutputStream(new FileOutputStream("ConfigIRMS.xml")));
							enc.writeObject(new Boolean(localRadio.isSelected()));
							enc.writeObject(serialPortCombo.getSelectedItem());
							enc.writeObject(snmpPortField.getText());
							enc.writeObject(pollingField.getText());
							enc.writeObject(getCommunityField.getText());
							enc.writeObject(setCommunityField.getText());
							enc.writeObject(relayAddress0.getText());
							enc.writeObject(relayAddress1.getText());
							enc.writeObject(relayAddress2.getText());
							enc.writeObject(relayAddress3.getText());
							enc.writeObject(relayAddress4.getText());
							enc.writeObject(relayAddress5.getText());
							enc.writeObject(relayAddress6.getText());
							enc.writeObject(relayAddress7.getText());
							enc.writeObject(relayDescription0.getText());
							enc.writeObject(relayDescription1.getText());
							enc.writeObject(relayDescription2.getText());
							enc.writeObject(relayDescription3.getText());
							enc.writeObject(relayDescription4.getText());
							enc.writeObject(relayDescription5.getText());
							enc.writeObject(relayDescription6.getText());
							enc.writeObject(relayDescription7.getText());
							
							enc.writeObject(new Boolean(relayCheck0.isSelected()));
							enc.writeObject(new Boolean(relayCheck1.isSelected()));
							enc.writeObject(new Boolean(relayCheck2.isSelected()));
							enc.writeObject(new Boolean(relayCheck3.isSelected()));
							enc.writeObject(new Boolean(relayCheck4.isSelected()));
							enc.writeObject(new Boolean(relayCheck5.isSelected()));
							enc.writeObject(new Boolean(relayCheck6.isSelected()));
							enc.writeObject(new Boolean(relayCheck7.isSelected()));
							enc.writeObject(ConfigStore.ampereThresholds);
							enc.close();
						}
						catch (FileNotFoundException fnf) {
						  fnf.printStackTrace();
						}
						((IrmsToolsFrame)getOwner()).stop();
						dispose();
					}
				});
		cancelButton.addActionListener(
				new ActionListener() {
					public final void actionPerformed(ActionEvent e) {
						// Closes without saving and without calling the owner's stop(), so the
						// file keeps its previous contents.
						dispose();
					}
				});
	}
	
	/**
	 * Enables its address field while its check box is ticked and disables it when unticked; it
	 * reacts only to state changes that happen after it is attached.
	 */
	private final class RelayFieldToggler implements ItemListener {
		private JTextField target;
		
		RelayFieldToggler(JTextField target) {
			this.target = target;
		}
		
		public final void itemStateChanged(ItemEvent e) {
			target.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
		}
	}
	
	/**
	 * Sets every address field from its check box, and off in local mode. Unlike the togglers,
	 * this does not depend on a state change event firing.
	 */
	private void setRelayFieldsEnabled() {
		// Called after a load and when remote mode is chosen. Example: row 3 ticked in remote mode
		// leaves its field enabled; the same row in local mode disables it.
		relayAddress0.setEnabled(relayCheck0.isSelected() && remoteRadio.isSelected());
		relayAddress1.setEnabled(relayCheck1.isSelected() && remoteRadio.isSelected());
		relayAddress2.setEnabled(relayCheck2.isSelected() && remoteRadio.isSelected());
		relayAddress3.setEnabled(relayCheck3.isSelected() && remoteRadio.isSelected());
		relayAddress4.setEnabled(relayCheck4.isSelected() && remoteRadio.isSelected());
		relayAddress5.setEnabled(relayCheck5.isSelected() && remoteRadio.isSelected());
		relayAddress6.setEnabled(relayCheck6.isSelected() && remoteRadio.isSelected());
		relayAddress7.setEnabled(relayCheck7.isSelected() && remoteRadio.isSelected());
	}
}
