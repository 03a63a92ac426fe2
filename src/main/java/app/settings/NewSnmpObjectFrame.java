/*
 * Builds a form for a new SNMP device with a name, a type (UPS or IRMS), a host, read and write
 * community strings, and either the default or a custom port. Create resolves the host, builds a
 * DeviceNode and hands it to whichever owner the constructor supplied. The UpsManagerFrame owner
 * also gets a maintenance record, while the FloorPlanPanel owner does not. The frame is then
 * disposed. Each constructor sets only one of parentFrame and parentList, and the create handler
 * picks between them by testing parentFrame for null.
 */
package app.settings;

import app.floorplan.FloorPlanPanel;
import app.floorplan.IconListCellRenderer;
import snmp.Community;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public final class NewSnmpObjectFrame extends JFrame {

    /**
     * Field initializers run before the constructor body, so buildUi can already use the bundle.
     */
    private ResourceBundle bundle =
            ResourceBundle.getBundle("i18n/ManagerBundle");
    private JTextField hostField;
    private JRadioButton defaultPortButton;
    private JRadioButton customPortButton;
    private JSpinner portSpinner;
    private JComboBox typeCombo;
    private JTextField nameField;
    private JButton createButton;
    private JButton cancelButton;
    private ButtonGroup portGroup;
    private UpsManagerFrame parentFrame;
    private FloorPlanPanel parentList;
    private JTextField publicCommunityField;
    private JTextField privateCommunityField;

    /**
     * Constructor.
     *
     * @param parentFrame parent frame
     */
    public NewSnmpObjectFrame(UpsManagerFrame parentFrame) {
        setTitle(bundle.getString("newsnmpobject"));
        buildUi();
        // Assigned after buildUi, which is fine because the listeners read the owner only when
        // clicked.
        this.parentFrame = parentFrame;
    }

    /**
     * Constructor.
     *
     * @param parentList floor plan panel
     */
    public NewSnmpObjectFrame(FloorPlanPanel parentList) {
        setTitle(bundle.getString("newsnmpobject"));
        buildUi();
        this.parentList = parentList;
    }

    private void buildUi() {
        hostField = new JTextField("xxx.xxx.xxx.xxx");
        defaultPortButton = new JRadioButton(bundle.getString("defport"));
        customPortButton = new JRadioButton(bundle.getString("cusport"));
        typeCombo = new JComboBox();
        nameField = new JTextField(bundle.getString("new"));
        createButton = new JButton(bundle.getString("create"));
        cancelButton = new JButton(bundle.getString("cancel"));
        portGroup = new ButtonGroup();
        // Default 8085 within 0 to 65536. The value is read only when the custom port button is
        // selected.
        portSpinner = new JSpinner(new SpinnerNumberModel(8085, 0, 65536, 1));
        // Prefilled from the Community defaults and editable for each device.
        publicCommunityField = new JTextField(Community.readCommunity);
        privateCommunityField = new JTextField(Community.writeCommunity);
        //SNMP port group
        portGroup.add(defaultPortButton);
        portGroup.add(customPortButton);
        //type
        typeCombo.addItem(new Object[]{"UPS", new ImageIcon(
                    getClass().getResource("/img/UPSblank.png"))});
        typeCombo.addItem(new Object[]{"IRMS", new ImageIcon(
                    getClass().getResource("/img/IRMSblank.png"))});
        typeCombo.setRenderer(new IconListCellRenderer());
        //build
        FormLayout layout = new FormLayout("100dlu, 5dlu, 60dlu", "");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
        builder.append(bundle.getString("name"), nameField);
        builder.append(bundle.getString("type"), typeCombo);
        builder.appendSeparator("Connection");
        builder.append(bundle.getString("hostname"), hostField);
        builder.append(bundle.getString("pubcomm"), publicCommunityField);
        builder.append(bundle.getString("prcomm"), privateCommunityField);
        builder.appendSeparator("SNMP Port");
        builder.append(defaultPortButton);
        builder.nextLine();
        builder.append(customPortButton, portSpinner);
        builder.nextLine();
        //buttons
        JPanel p = new JPanel();
        p.add(createButton);
        p.add(new JLabel("     "));
        p.add(cancelButton);
        builder.append(p, 3);
        getContentPane().add(builder.getPanel());
        //listeners
        defaultPortButton.setSelected(true);
        defaultPortButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                portSpinner.setEnabled(false);
            }
        });
        customPortButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                portSpinner.setEnabled(true);
            }
        });
        portSpinner.setEnabled(false);
        createButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                //create new node
                String name = nameField.getText();
                try {
                    // An unresolvable host throws UnknownHostException, which shows the wrongip
                    // message and keeps the frame open for correction.
                    InetAddress addr = InetAddress.getByName(hostField.getText());
                    String host = hostField.getText();
                    // 161 is the standard SNMP agent port. With the custom button selected and the
                    // spinner at 8085, 8085 is used instead. The trap port passed below is always
                    // 162.
                    int portRead = 161;
                    String publicCommunity = publicCommunityField.getText();
                    String privateCommunity = privateCommunityField.getText();
                    if (customPortButton.isSelected()) {
                        //get port number
                        portRead = (Integer) portSpinner.getValue();
                    }
                    //type
                    int type = 10;
                    if (typeCombo.getSelectedIndex() == 1) {
                        type = 11;
                    }
                    //create element
                    DeviceNode target = new DeviceNode(name, host, portRead,
                            162, addr, null, 0, 0, 0, 0, 0, 0,
                            publicCommunity, privateCommunity, type);
                    if (parentFrame != null) {
                        parentFrame.insertNode(target);
                    } else {
                        parentList.addNode(target);
                    }
                    //record creation in the maintenance panel
                    if (parentFrame != null) {
                        // Only the frame-owned path records the creation. A node added to the
                        // floor plan gets no maintenance record.
                        parentFrame.maintenancePanel.addRecord(target,
                                new GregorianCalendar(),
                                6);
                    }
                    dispose();
                } catch (UnknownHostException ex) {
                    JOptionPane.showMessageDialog(
                            NewSnmpObjectFrame.this,
                            bundle.getString("wrongip"), "PowerNETGuard",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

            }
        });
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Discards the form without creating anything.
                dispose();
            }
        });

    }
}
