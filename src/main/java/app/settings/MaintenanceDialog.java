/*
 * Builds a dialog in which the user picks a device, an install date and a service frequency in
 * months. It hands these to the MaintenancePanel passed in, through that panel's addRecord. Every
 * size is derived from the screen. The constructor sets unitSize and scaleFactor first, and only
 * then builds the insets with scaledInsets and the minimum size that show applies after packing.
 * The device list is filled once, at construction, from the frame's leaves.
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
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

public final class MaintenanceDialog extends JDialog {


    /**
     * Any key other than the two special ones goes to the Manager bundle unchanged, so a key
     * missing there makes getString throw MissingResourceException while the dialog is being
     * built.
     */
    private static String translate(final String key)
    {
        if (key.equals("Title")) return "PowerNETGuard";
        // the device label comes from the ups bundle
        if (key.equals("UPS")) return ResourceBundle.getBundle("i18n/ups").getString("Device");
          // everything else comes from the Manager bundle
        return ResourceBundle.getBundle("i18n/ManagerBundle").getString(key);
    }


    public MaintenanceDialog(final MaintenancePanel panel) {

        translate("Title");


        /**
         * *************************************
         * Define scale factor
         * *************************************
         */
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // This is the width of the largest 4:3 area that fits on the screen. For 1920x1080 it is
        // min(1440, 1920) = 1440, and for 1280x1024 it is min(1365, 1280) = 1280.
        unitSize = Math.min(screenSize.height * 4 / 3, screenSize.width);
        scaleFactor = 1.0;
        // Only a screen of exactly 1280x1024 gets a factor other than 1, about 1.067. Widths are
        // divided by it and heights multiplied, so on that screen widths shrink and heights grow
        // by the same ratio.
        if (screenSize.height == 1024 && screenSize.width == 1280) {
            scaleFactor = 1280.0 / 1200.0;
        }

        /**
         * *************************************
         * Ideal dimension of dialog
         * *************************************
         */
        int preferredDialogWidth = (int) (unitSize * Math.sqrt(0.08506944444444443) / scaleFactor);
        int preferredDialogHeight = (int) (unitSize * Math.sqrt(0.03105182412229938) * scaleFactor);
        // This is a floor, not a fixed size: show enlarges the packed dialog to at least this
        // width and height.
        minSize = new Dimension(preferredDialogWidth, preferredDialogHeight);

        /**
         * *****************************************
         * initComponents
         * *****************************************
         */

        contentPanel = new JPanel();
        formPanel = new JPanel();
        leftSpacer = new JPanel();
        rightSpacer = new JPanel();
        deviceLabel = new JLabel();
        deviceCombo = new JComboBox();
        installLabel = new JLabel();
        dateSpinner = new JSpinner();
        frequencyLabel = new JLabel();
        countSpinner = new JSpinner();
        bottomLeftFiller = new JPanel();
        bottomRightFiller = new JPanel();
        buttonPanel = new JPanel();
        buttonLeftSpacer = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        buttonRightSpacer = new JPanel();


        /**
         * ====================================
         * setProperties
         * ====================================
         */
        contentPanel.setLayout(new GridBagLayout());

        formPanel.setLayout(new GridBagLayout());
        leftSpacer.setPreferredSize(new Dimension(0, 0));
        rightSpacer.setPreferredSize(new Dimension(0, 0));
        deviceLabel.setText(translate("UPS"));
        installLabel.setText(translate("installtime"));

        frequencyLabel.setText(translate("monthfreq"));

        bottomLeftFiller.setPreferredSize(new Dimension(0, 0));
        bottomRightFiller.setPreferredSize(new Dimension(0, 0));
        buttonPanel.setLayout(new GridBagLayout());

        buttonLeftSpacer.setPreferredSize(new Dimension(0, 0));
        okButton.setText(translate("OK"));

        cancelButton.setText(translate("cancel"));

        buttonRightSpacer.setPreferredSize(new Dimension(0, 0));

        /**
         * ========================================
         * addComponents
         * ========================================
         */
        contentPanel.add(formPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(0, 0, 0, 0), 0, 0));
        // The form row above has weighty 1 and this button row has 0, so extra height goes only to
        // the form. The buttons keep 5 units of bottom inset.
        contentPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(0, 0, 5, 0), 0, 0));
        // Zero-size spacers in row 0 and fillers in row 4 both have weighty 1. Spare height is
        // therefore split above and below the three field rows, keeping them vertically centered.
        // weightx 1 in both columns shares the width between labels and fields.
        formPanel.add(leftSpacer, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(0, 0, 0, 0), 0, 0));
        formPanel.add(rightSpacer, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(0, 0, 0, 0), 0, 0));
        // Labels fill their cell and sit 30 units from the left. Fields stretch only sideways and
        // stay 25 units from the right. One unit is a thousandth of unitSize.
        formPanel.add(deviceLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(2, 30, 2, 2), 0, 0));
        formPanel.add(deviceCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                scaledInsets(2, 2, 2, 25), 0, 0));
        formPanel.add(installLabel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(2, 30, 2, 2), 0, 0));
        formPanel.add(dateSpinner, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                scaledInsets(2, 2, 2, 25), 0, 0));
        formPanel.add(frequencyLabel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(2, 30, 2, 2), 0, 0));
        formPanel.add(countSpinner, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                scaledInsets(2, 2, 2, 25), 0, 0));
        formPanel.add(bottomLeftFiller, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(0, 0, 0, 0), 0, 0));
        formPanel.add(bottomRightFiller, new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(0, 0, 0, 0), 0, 0));
        // Spacers with weightx 1 on either side of buttons with weightx 0 keep OK and Cancel
        // together in the horizontal middle.
        buttonPanel.add(buttonLeftSpacer, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(2, 2, 2, 2), 0, 0));
        buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(2, 2, 2, 2), 0, 0));
        buttonPanel.add(buttonRightSpacer, new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(0, 0, 0, 0), 0, 0));

        setTitle("PowerNETGuard");
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPanel, BorderLayout.CENTER);

        // insert available devices into combo box
        Enumeration<DeviceNode> en = UpsManagerFrame.getAllLeaves().elements();
        // Items are the DeviceNode objects themselves, so the combo shows each node's toString and
        // the OK handler can cast the selection back to DeviceNode. Dummy nodes are not offered.
        while (en.hasMoreElements()) {
            DeviceNode tmp;
            // no dummies please!
            if (!(tmp = en.nextElement()).isDummy())
                deviceCombo.addItem(tmp);
        }

        // close the dialog if cancel is pressed
        cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // call the panel's method if the ok button is pressed

        okButton.addActionListener(new ActionListener() {
            // The spinners are read at click time, so the models set at the end of the constructor
            // are the ones used; the count model holds Integer values, which the cast relies on.
            // Pressing OK adds a record but leaves the dialog open, and only Cancel disposes it.
            public final void actionPerformed(ActionEvent e) {
                // Date.getYear counts years from 1900, hence the +1900. Date.getMonth and
                // GregorianCalendar both number months from 0, so the month passes through
                // unchanged. The time of day is dropped.
                Date temp = (Date) dateSpinner.getValue();

                // no error checking is performed, the service record is
                // assumed to be correct
                panel.addRecord((DeviceNode) deviceCombo.getSelectedItem(),
                        new GregorianCalendar(temp.getYear() + 1900, temp.getMonth(), temp.getDate()),
                        (Integer) countSpinner.getValue());
            }
        });


        // The default date model starts at the current date and has no lower or upper bound.
        dateSpinner.setModel(new SpinnerDateModel());

        // default frequency is every 6 months
        countSpinner.setModel(new SpinnerNumberModel(6, 1, 100, 1));

    }

    @Override
    public final void show() {
        // pack first gives the layout's preferred size, and then each dimension is raised to
        // minSize if it is smaller. For example, a packed 300 by 150 with minSize 420 by 180
        // becomes 420 by 180. The dialog is then centered on the screen.
        pack();
        setSize(new Dimension(Math.max(getWidth(), minSize.width), Math.max(getHeight(), minSize.height)));
        setLocationRelativeTo(null);
        super.show();
    }

    private JPanel contentPanel;
    private JPanel formPanel;
    private JPanel leftSpacer;
    private JPanel rightSpacer;


    private JLabel deviceLabel;
    private JComboBox deviceCombo;
    private JLabel installLabel;
    private JSpinner dateSpinner;
    private JLabel frequencyLabel;
    private JSpinner countSpinner;
    private JPanel bottomLeftFiller;
    private JPanel bottomRightFiller;
    private JPanel buttonPanel;
    private JPanel buttonLeftSpacer;
    private JButton okButton;
    private JButton cancelButton;
    private JPanel buttonRightSpacer;
    /**
     * This is the base length for all scaled sizes, and it must be set before any scaledInsets
     * call. While it is 0, every inset computes to 0.
     */
    private int unitSize;
    /**
     * It is 1.0 except on a 1280x1024 screen; it divides horizontal sizes and multiplies vertical
     * ones.
     */
    private double scaleFactor;
    private Dimension minSize;

    /**
     * =====================================================
     * Utility methods
     * =====================================================
     */

    private Insets scaledInsets(final int top, final int left, final int bottom, final int right) {
        // Converts thousandths of unitSize to pixels, rounding to the nearest pixel through the
        // +500 before integer division; the factor is applied after that division. With unitSize
        // 1280 and a factor of 1280/1200, a left of 30 gives (38400 + 500) / 1000 = 38, then 38 /
        // 1.067 = 35.6, truncated to 35. A top of 2 gives 3, then 3 * 1.067 = 3.2, truncated to 3.
        int finalTop = (int) (((unitSize * top + 500) / 1000) * scaleFactor);
        int finalBottom = (int) (((unitSize * bottom + 500) / 1000) * scaleFactor);
        int finalLeft = (int) (((unitSize * left + 500) / 1000) / scaleFactor);
        int finalRight = (int)(((unitSize * right + 500) / 1000) / scaleFactor);
        return new Insets(finalTop, finalLeft, finalBottom, finalRight);
    }
}
