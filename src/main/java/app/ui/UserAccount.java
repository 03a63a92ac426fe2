package app.ui;

import java.io.Serializable;

/**
 * One user of the manager: login name, password, whether the account may log in, and its rights.
 * Serializable, because the RMI service hands the user list to the applet.
 */
public class UserAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name = "";
    public char[] password = new char[0];
    public boolean enabled;
    public boolean admin;

    public boolean viewLog;
    public boolean editTree;
    public boolean advancedRights;
    public boolean configRights;
    public boolean userAdmin;
    public boolean pollRights;
    public boolean controlRights;
    public boolean allowed;
    public boolean canModify;
    public boolean canViewCharts;
    public boolean canWriteLog;

    /**
     * The no-argument form lets java.beans XML build accounts when users.p7c is read.
     */
    public UserAccount() {
    }

    /**
     * An account with every right set to the given value.
     */
    public UserAccount(String name, String password, boolean all) {
        // password must not be null, or toCharArray throws.
        this.name = name;
        this.password = password.toCharArray();
        enabled = all;
        admin = all;
        viewLog = all;
        editTree = all;
        advancedRights = all;
        configRights = all;
        userAdmin = all;
        pollRights = all;
        controlRights = all;
        allowed = all;
        canModify = all;
        canViewCharts = all;
        canWriteLog = all;
    }

    /**
     * Lists of accounts show them by name.
     */
    public String toString() {
        return name;
    }
}
