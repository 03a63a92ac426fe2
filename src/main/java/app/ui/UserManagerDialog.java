/*
 * Edits a user list in a modal dialog, and reads and writes that list and the registration details
 * as java.beans XML files in the working directory. The list, the check boxes and the two copy
 * methods share one order of thirteen rights. showUser fills the fields from the selected account
 * and storeUser writes them back, so Add, Apply and Delete change the caller's Vector directly and
 * OK only writes it to the file. The static readers decode their file again on every call and fall
 * back to defaults when it is missing or unreadable.
 */
package app.ui;

import app.config.LicenseKey;
import app.layout.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * User administration: lists the users, adds, edits and deletes them, and keeps the list in
 * users.p7c. Its statics also answer for the registration kept in Registration.der.
 */
public final class UserManagerDialog extends JDialog {

    private static final String USERS_FILE = "users.p7c";
    private static final String REGISTRATION_FILE = "Registration.der";

    /**
     * The administrator of an install without a users file; it holds every right.
     */
    public static UserAccount defaultAdmin = new UserAccount("admin", "admin", true);
    /**
     * The account in use after a log out: no rights.
     */
    public static UserAccount emptyUser = new UserAccount("", "", false);

    /**
     * Box i edits the i-th boolean in the order used by showUser and storeUser, so inserting a
     * label here shifts every right after it unless both methods change with it.
     */
    private static final String[] RIGHTS = { "Enabled", "Administrator", "View data log", "Edit tree",
        "Advanced settings", "Configuration", "User administration", "Start/stop polling", "Device control",
        "Switch commands", "Edit events", "View charts", "Record data log" };

    /**
     * The caller's Vector itself, so edits reach the caller's list even if OK is never pressed.
     */
    private Vector<UserAccount> users;
    JList userList;
    JTextField nameField = new JTextField();
    JPasswordField passwordField = new JPasswordField();
    JCheckBox[] rightBoxes = new JCheckBox[RIGHTS.length];
    JButton addButton = new JButton("Add");
    JButton applyButton = new JButton("Apply");
    JButton deleteButton = new JButton("Delete");
    JButton okButton = new JButton("OK");

    /**
     * Edits the given list in place; OK stores it in users.p7c.
     */
    public UserManagerDialog(Frame owner, Vector<UserAccount> users) {
        super(owner, "Users", true);
        this.users = users;
        userList = new JList(users);
        userList.setFixedCellWidth(120);
        userList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // This also runs when setListData clears the selection; showUser then gets null
                // and leaves the fields as they were.
                showUser((UserAccount) userList.getSelectedValue());
            }
        });

        JPanel editor = new JPanel(new GridLayout(0, 2));
        editor.add(new JLabel("Name"));
        editor.add(nameField);
        editor.add(new JLabel("Password"));
        editor.add(passwordField);
        for (int i = 0; i < RIGHTS.length; i++) {
            editor.add(rightBoxes[i] = new JCheckBox(RIGHTS[i]));
        }

        JPanel buttons = new JPanel();
        buttons.add(addButton);
        buttons.add(applyButton);
        buttons.add(deleteButton);
        buttons.add(okButton);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UserAccount user = new UserAccount();
                // The new account takes whatever the fields hold at that moment, so pressing Add
                // while a user is shown adds a second account with that user's values.
                storeUser(user);
                UserManagerDialog.this.users.add(user);
                userList.setListData(UserManagerDialog.this.users);
                userList.setSelectedValue(user, true);
            }
        });
        applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (userList.getSelectedValue() != null) {
                    storeUser((UserAccount) userList.getSelectedValue());
                    // The list draws each account through toString, which returns the name, so
                    // repainting shows a changed name.
                    userList.repaint();
                }
            }
        });
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (userList.getSelectedValue() != null) {
                    // UserAccount does not override equals, so removal matches this exact object,
                    // and only this entry goes even when two accounts share a name.
                    UserManagerDialog.this.users.remove(userList.getSelectedValue());
                    userList.setListData(UserManagerDialog.this.users);
                }
            }
        });
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The dialog closes whether or not the save works; the edited list stays in
                    // memory either way.
                    saveUsers(UserManagerDialog.this.users);
                } catch (IOException exc) {
                    JOptionPane.showMessageDialog(UserManagerDialog.this, "Error in saving " + USERS_FILE,
                            "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
                }
                dispose();
            }
        });

        getContentPane().add(new JScrollPane(userList), BorderLayout.WEST);
        getContentPane().add(editor, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        WindowUtils.centerWindow(this, getWidth(), getHeight());
    }

    private void showUser(UserAccount user) {
        if (user == null) {
            return;
        }
        nameField.setText(user.name);
        passwordField.setText(new String(user.password));
        boolean[] rights = { user.enabled, user.admin, user.viewLog, user.editTree, user.advancedRights,
            user.configRights, user.userAdmin, user.pollRights, user.controlRights, user.allowed,
            user.canModify, user.canViewCharts, user.canWriteLog };
        for (int i = 0; i < rights.length; i++) {
            rightBoxes[i].setSelected(rights[i]);
        }
    }

    private void storeUser(UserAccount user) {
        user.name = nameField.getText();
        // getPassword returns a new array on each call, so every account gets its own password
        // array.
        user.password = passwordField.getPassword();
        user.enabled = rightBoxes[0].isSelected();
        user.admin = rightBoxes[1].isSelected();
        user.viewLog = rightBoxes[2].isSelected();
        user.editTree = rightBoxes[3].isSelected();
        user.advancedRights = rightBoxes[4].isSelected();
        user.configRights = rightBoxes[5].isSelected();
        user.userAdmin = rightBoxes[6].isSelected();
        user.pollRights = rightBoxes[7].isSelected();
        user.controlRights = rightBoxes[8].isSelected();
        user.allowed = rightBoxes[9].isSelected();
        user.canModify = rightBoxes[10].isSelected();
        user.canViewCharts = rightBoxes[11].isSelected();
        user.canWriteLog = rightBoxes[12].isSelected();
    }

    /**
     * The users kept in users.p7c; without that file, the default administrator alone.
     */
    @SuppressWarnings("unchecked")
    public static Vector<UserAccount> getUsers() {
        try {
            // Any failure while opening or decoding, not only a missing file, gives the default
            // list below.
            XMLDecoder dec = new XMLDecoder(new BufferedInputStream(new FileInputStream(USERS_FILE)));
            Vector<UserAccount> users = (Vector<UserAccount>) dec.readObject();
            dec.close();
            return users;
        } catch (Exception exc) {
            Vector<UserAccount> users = new Vector<UserAccount>();
            // The static defaultAdmin object itself goes into the list, so editing that entry also
            // changes the static account.
            users.add(defaultAdmin);
            return users;
        }
    }

    static void saveUsers(Vector<UserAccount> users) throws IOException {
        // Overwrites users.p7c with the whole list as one object, which getUsers reads back as one
        // Vector.
        XMLEncoder enc = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(USERS_FILE)));
        enc.writeObject(users);
        enc.close();
    }

    /**
     * The account used by the automatic login: the first of the list.
     */
    public static UserAccount getCurrentUser() {
        // An empty stored list makes firstElement throw NoSuchElementException; the default
        // administrator comes in only when the read fails.
        return getUsers().firstElement();
    }

    /**
     * Stores the registration (name, company, serial and today's date) in Registration.der.
     */
    public static void setRegistration(String name, String company, String serial) {
        try {
            // getRegistration reads these four objects back by position, so this order and the
            // indexes 0 to 3 used by the getters must stay the same.
            XMLEncoder enc = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(REGISTRATION_FILE)));
            enc.writeObject(name);
            enc.writeObject(company);
            enc.writeObject(serial);
            enc.writeObject(new Date());
            enc.close();
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Name, company, serial and date from Registration.der, or null when nothing is registered.
     */
    private static Object[] getRegistration() {
        try {
            XMLDecoder dec = new XMLDecoder(new BufferedInputStream(new FileInputStream(REGISTRATION_FILE)));
            // Array initializers run left to right, so the slots are 0 name, 1 company, 2 serial,
            // 3 date; a file with fewer objects makes readObject throw, which counts as not
            // registered.
            Object[] registration = { dec.readObject(), dec.readObject(), dec.readObject(), dec.readObject() };
            dec.close();
            return registration;
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * The registered serial; while nothing is registered, the built-in key.
     */
    public static String getLicense() {
        Object[] registration = getRegistration();
        // Index 2 is the serial, written as a String by setRegistration.
        return registration == null ? new String(LicenseKey.getDefaultKey()) : (String) registration[2];
    }

    /**
     * The registered owner's name (getOwner is taken by Window).
     */
    public static String getOwnerName() {
        Object[] registration = getRegistration();
        return registration == null ? "" : (String) registration[0];
    }

    public static String getCompany() {
        Object[] registration = getRegistration();
        return registration == null ? "" : (String) registration[1];
    }

    /**
     * The registration date; while nothing is registered, now.
     */
    public static Date getRegistrationDate() {
        Object[] registration = getRegistration();
        // While nothing is registered, each call returns a new Date, so two calls can differ.
        return registration == null ? new Date() : (Date) registration[3];
    }

    /**
     * 0 Starter, 10 Premium, 100 Ultimate. No key is valid, so this install is a Starter.
     */
    public static int getLicenseLevel() {
        return 0;
    }

    public static boolean isPro() {
        // A fixed answer; the registration is not read.
        return false;
    }

    public static boolean isFullVersion() {
        return false;
    }
}
