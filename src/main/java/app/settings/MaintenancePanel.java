/*
 * Shows the service records in a table backed by MaintenanceTableModel and keeps them in
 * DBManutenzione.xml in the working directory. Add opens a MaintenanceDialog that calls back into
 * addRecord, Delete removes the selected row, and removeDevice drops every record of one device.
 * Each change edits model.records and then fires fireTableDataChanged so the table redraws.
 * loadData attaches the model to the table and starts the model's thread. saveData writes the
 * records as plain rows, in which a device is identified only by its host string.
 */
package app.settings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public final class MaintenancePanel extends JPanel {
    private MaintenanceTableModel model = new MaintenanceTableModel();
    private JScrollPane tableScroll;
    private JTable table;


    /**
     * Only Add and Delete come from the ups bundle. Any other key goes to the Manager bundle
     * unchanged, where a missing key makes getString throw MissingResourceException.
     */
    private static String translate(final String key)
    {
        if (key.equals("Title")) return "PowerNETGuard";
        // button labels come from the ups bundle
        if (key.equals("Add") || key.equals("Delete")) return ResourceBundle.getBundle("i18n/ups").getString(key);
        // everything else comes from the Manager bundle
        return ResourceBundle.getBundle("i18n/ManagerBundle").getString(key);
    }


    public MaintenancePanel() {

        translate("Title");


        /**
         * *************************************
         * Define scale factor
         * *************************************
         */
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Same screen scaling as in MaintenanceDialog: the 4:3 width of the screen, with a factor
        // of 1280/1200 only at exactly 1280x1024.
        unitSize = Math.min(screenSize.height * 4 / 3, screenSize.width);
        scaleFactor = 1.0;
        if (screenSize.height == 1024 && screenSize.width == 1280) {
            scaleFactor = 1280.0 / 1200.0;
        }
        int preferredDialogWidth = (int) (unitSize * Math.sqrt(0.13333333333333333) / scaleFactor);
        int preferredDialogHeight = (int) (unitSize * Math.sqrt(0.07500000000000001) * scaleFactor);
        Dimension preferredSize = new Dimension(preferredDialogWidth, preferredDialogHeight);

        /**
         * *****************************************
         * initComponents
         * *****************************************
         */

        mainPanel = new JPanel();
        table = new JTable();
        // The scroll pane, not the table itself, is what is added to mainPanel; inside it the
        // table gets its column header and scrolling.
        tableScroll = new JScrollPane(table);
        buttonPanel = new JPanel();
        leftSpacer = new JPanel();
        addButton = new JButton();
        deleteButton = new JButton();
        rightSpacer = new JPanel();


        /**
         * ====================================
         * setProperties
         * ====================================
         */
        mainPanel.setLayout(new GridBagLayout());

        buttonPanel.setLayout(new GridBagLayout());
        leftSpacer.setPreferredSize(new Dimension(0, 0));
        addButton.setText(translate("Add"));

        deleteButton.setText(translate("Delete"));

        rightSpacer.setPreferredSize(new Dimension(0, 0));

        /**
         * ========================================
         * addComponents
         * ========================================
         */
        mainPanel.add(tableScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(2, 2, 2, 2), 0, 0));
        // The table row above takes all extra height. This button row only grows sideways, and its
        // zero-size spacers with weightx 1 keep the two buttons centered.
        mainPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(leftSpacer, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(addButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(2, 2, 2, 2), 0, 0));
        buttonPanel.add(deleteButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(2, 2, 2, 2), 0, 0));
        buttonPanel.add(rightSpacer, new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(0, 0, 0, 0), 0, 0));

        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);

        deleteButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                // with no row selected there is nothing to delete
                if (table.getSelectedRow() == -1) {
                    // The selected row index is used directly as the position in records.
                    return;
                }
                model.records.removeElementAt(table.getSelectedRow());
                model.fireTableDataChanged();
            }
        });

        addButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                // Each click builds a new dialog holding this panel, and it calls addRecord when
                // its OK button is pressed.
                new MaintenanceDialog(MaintenancePanel.this).show();
            }
        });


    }

    /**
     * Matches records by equals on the device, so every record of that device goes. With no match,
     * the table is still refreshed once.
     */
    public final void removeDevice(final DeviceNode device) {
        // walk backwards so a removal does not skip the following record
        for (int index = model.records.size() - 1; index >= 0; index--) {
            MaintenanceTableModel.ServiceRecord record =
                    model.records.elementAt(index);
            if (record.device.equals(device)) {
                model.records.removeElementAt(index);
            }
        }
        model.fireTableDataChanged();
    }


    /**
     * Appends at the end, so the new record becomes the last table row. ServiceRecord is an inner
     * class of the model, hence model.new. No last-service value is passed here, unlike the load
     * path.
     */
    public final void addRecord(final DeviceNode device, final GregorianCalendar installTime, final int monthFrequency) {
        model.records.add(model.new ServiceRecord(device, installTime, monthFrequency));
        model.fireTableDataChanged();
    }

    // database load
    public final void loadData() {
        try {
            // A fresh vector before reading means a missing file leaves an empty list rather than
            // the previous records.
            model.records = new Vector<MaintenanceTableModel.ServiceRecord>();
            XMLDecoder xd = new XMLDecoder(
                    new BufferedInputStream(
                            new FileInputStream("DBManutenzione.xml")));
            // The file holds one Vector of rows, each a Vector of a host String, an install
            // GregorianCalendar, an Integer frequency and a last-service GregorianCalendar, which
            // is the order saveData writes.
            Enumeration<Vector> en = ((Vector) xd.readObject()).elements();
            Vector<Comparable> temp;
            while (en.hasMoreElements()) {
                temp =  en.nextElement();
                // the device looked up by its serialized host; a record of a host not in the tree is skipped
                Vector<DeviceNode> leaves = UpsManagerFrame.getLeavesNamed((String) temp.elementAt(0));
                if (leaves.isEmpty()) continue;
                // When several leaves share a host name, only the first one gets the record.
                model.records.add(model.new ServiceRecord(
                        leaves.firstElement(),
                        // install time
                        (GregorianCalendar) temp.elementAt(1),
                        // frequency
                        (Integer) temp.elementAt(2),
                        // last service time
                        (GregorianCalendar) temp.elementAt(3)));
            }
            xd.close();
        } catch (FileNotFoundException ex) {
        }

        // This is reached after a missing file too, so the table is attached to the model even
        // when no data was loaded.
        table.setModel(model);

        // run the model on its own thread
        Thread t = new Thread(model);
        // The model is a Runnable, and each call to loadData starts another thread running it.
        t.start();
    }


    // database save
    public final void saveData() {
        // Replaces the file with every current record, written as a single Vector so that loadData
        // can read it back with one readObject. If the file cannot be opened, the
        // FileNotFoundException is ignored and nothing is saved.
        try {
            XMLEncoder xe = new XMLEncoder(
                    new BufferedOutputStream(
                            new FileOutputStream("DBManutenzione.xml")));
            Enumeration<MaintenanceTableModel.ServiceRecord> en = model.records.elements();
            Vector<Vector> rows = new Vector<Vector>();
            while (en.hasMoreElements()) {
                MaintenanceTableModel.ServiceRecord record = en.nextElement();
                // Only the device's host string is stored, so on load the record attaches to
                // whichever leaf has that name.
                Vector<Comparable> rec = new Vector<Comparable>();
                // serialize device host
                rec.add(record.device.host);
                // serialize install date
                rec.add(record.installTime);
                // serialize frequency
                rec.add(record.monthFrequency);
                // serialize last service date
                rec.add(record.lastService);

                rows.add(rec);
            }
            xe.writeObject(rows);
            xe.close();
        } catch (FileNotFoundException ex) {
        }
    }


    private JPanel mainPanel;


    private JPanel buttonPanel;
    private JPanel leftSpacer;
    private JButton addButton;
    private JButton deleteButton;
    private JPanel rightSpacer;
    private int unitSize;
    private double scaleFactor;

    /**
     * ======================================
     * utility methods
     * ======================================
     */

    private Insets scaledInsets(final int top, final int left, final int bottom, final int right) {
        // Same rounding as in MaintenanceDialog: with unitSize 1440 and a factor of 1.0, an inset
        // of 2 gives (2880 + 500) / 1000 = 3 pixels.
        int finalTop = (int) (((unitSize * top + 500) / 1000) * scaleFactor);
        int finalBottom = (int) (((unitSize * bottom + 500) / 1000) * scaleFactor);
        int finalLeft = (int) (((unitSize * left + 500) / 1000) / scaleFactor);
        int finalRight = (int)(((unitSize * right + 500) / 1000) / scaleFactor);
        return new Insets(finalTop, finalLeft, finalBottom, finalRight);
    }

}
