/*
 * Shows a queue of received entries, one at a time. addEntry appends an entry, shows the head of
 * the queue and makes the dialog visible. OK and the window close button each drop the head and
 * either show the next entry or hide the dialog when none are left. Delete all clears the queue
 * and hides the dialog. Each entry is a vector whose first three strings are shown as source, date
 * and object, and the count label shows how many entries wait behind the one on screen. Both
 * constructors lay out ping, telnet and advanced buttons and then hide them.
 */
package app.settings;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jdesktop.layout.GroupLayout;

import app.layout.WindowUtils;

public final class TrapDialog extends JDialog {

    private JButton okButton;
    private JButton deleteAllButton;
    private JButton pingButton;
    private JButton telnetButton;
    private JButton advancedButton;
    private JLabel readLabel;
    private JLabel fromLabel;
    private JLabel dateLabel;
    private JLabel objectLabel;
    private JLabel countLabel;
    private JLabel fromValue;
    private JLabel dateValue;
    private JLabel objectValue;
    /**
     * Index 0 is always the entry on screen, and every removal takes index 0.
     */
    private Vector<Vector<String>> entries = new Vector<Vector<String>>();

    public TrapDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        initComponents();
        pingButton.setVisible(false);
        telnetButton.setVisible(false);
        advancedButton.setVisible(false);
        WindowUtils.centerWindow(this, 400, 200);
    }

    /**
     * Variant with no owner frame, always made non-modal.
     */
    public TrapDialog(String title, boolean modalExclusionType) {
        setTitle(title);
        setModal(false);
        initComponents();
        pingButton.setVisible(false);
        telnetButton.setVisible(false);
        advancedButton.setVisible(false);
        WindowUtils.centerWindow(this, 400, 200);
    }

    /**
     * The head of the queue stays on screen, not the new entry. For example, adding a third entry
     * keeps the first one displayed and raises the count from 1 to 2. setVisible is queued on the
     * event thread, so this method returns without waiting even when the dialog is modal.
     */
    public final void addEntry(Vector<String> entry) {
        entries.add(entry);
        showCurrentEntry();
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                setVisible(true);
            }
        });
    }

    private void showCurrentEntry() {
        // Throws on an empty queue, so callers must call this only while entries holds at least
        // one element.
        Vector<String> curr = entries.elementAt(0);
        // Entries waiting behind the current one, so three queued entries show "2".
        countLabel.setText((entries.size() - 1) + "");
        // Each entry must hold at least three strings, or elementAt throws.
        fromValue.setText(curr.elementAt(0));
        dateValue.setText(curr.elementAt(1));
        objectValue.setText(curr.elementAt(2));
        String devName = curr.elementAt(0);
    }

    private void initComponents() {
        okButton = new JButton();
        readLabel = new JLabel();
        fromLabel = new JLabel();
        dateLabel = new JLabel();
        objectLabel = new JLabel();
        countLabel = new JLabel();
        fromValue = new JLabel();
        dateValue = new JLabel();
        objectValue = new JLabel();
        deleteAllButton = new JButton();
        pingButton = new JButton();
        telnetButton = new JButton();
        advancedButton = new JButton();
        // the listener below hides the dialog, only once the queue is empty
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                // Same step as OK, so closing the window acknowledges only the current entry and
                // keeps the rest of the queue.
                entries.remove(0);
                if (entries.isEmpty()) {
                    setVisible(false);
                } else {
                    showCurrentEntry();
                }
            }
        });
        okButton.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("OK"));
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                entries.remove(0);
                if (entries.isEmpty()) {
                    setVisible(false);
                } else {
                    showCurrentEntry();
                }
            }
        });
        readLabel.setFont(readLabel.getFont().deriveFont(Font.BOLD, readLabel.getFont().getSize()));
        readLabel.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("toread"));
        // Every heading derives its font from readLabel, so all of them share its bold style and
        // size.
        fromLabel.setFont(readLabel.getFont().deriveFont(Font.BOLD, readLabel.getFont().getSize()));
        fromLabel.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("from"));
        dateLabel.setFont(readLabel.getFont().deriveFont(Font.BOLD, readLabel.getFont().getSize()));
        dateLabel.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("date"));
        objectLabel.setFont(readLabel.getFont().deriveFont(Font.BOLD, readLabel.getFont().getSize()));
        objectLabel.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("object"));
        // Placeholder text, replaced by the first showCurrentEntry.
        countLabel.setText("jLabel5");
        fromValue.setText("jLabel6");
        dateValue.setText("jLabel7");
        objectValue.setText("jLabel8");
        deleteAllButton.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("deleteall"));
        deleteAllButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Drops every queued entry at once, not just the one on screen.
                entries.removeAllElements();
                setVisible(false);
            }
        });
        pingButton.setText("Ping");
        pingButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                pingButtonActionPerformed(evt);
            }
        });
        telnetButton.setText("Telnet");
        telnetButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                telnetButtonActionPerformed(evt);
            }
        });
        advancedButton.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("advancedcontrol"));
        advancedButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                advancedButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Headings and values form two columns. The count and delete all share the top row, with a
        // stretchable gap between them, and the hidden buttons sit on a row above OK.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, okButton).add(layout.createSequentialGroup().add(layout.createParallelGroup(GroupLayout.LEADING).add(readLabel, GroupLayout.PREFERRED_SIZE, 76, GroupLayout.PREFERRED_SIZE).add(fromLabel).add(dateLabel).add(objectLabel)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.LEADING).add(objectValue).add(dateValue).add(fromValue).add(layout.createSequentialGroup().add(countLabel).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 87, Short.MAX_VALUE).add(deleteAllButton)))))).add(layout.createSequentialGroup().add(34, 34, 34).add(pingButton).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(telnetButton).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(advancedButton))).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.BASELINE).add(readLabel).add(countLabel).add(deleteAllButton)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(fromLabel).add(fromValue)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(dateLabel).add(dateValue)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(objectLabel).add(objectValue)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 38, Short.MAX_VALUE).add(layout.createParallelGroup(GroupLayout.BASELINE).add(pingButton).add(telnetButton).add(advancedButton)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(okButton).addContainerGap()));
        // Sizes the dialog to the layout before the constructor centers it.
        pack();
    }

    private void pingButtonActionPerformed(ActionEvent evt) {
    }

    private void telnetButtonActionPerformed(ActionEvent evt) {
    }

    private void advancedButtonActionPerformed(ActionEvent evt) {
    }
}
