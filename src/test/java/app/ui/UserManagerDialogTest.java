/*
 * Tests UserManagerDialog and PreferenceDialog by working their fields and buttons directly,
 * without showing either window. Before each test users.p7c in the working directory is moved
 * aside to users.p7c.test, and afterward any new file is deleted and the old one moved back. Each
 * test therefore starts with no users file, and getUsers first falls back to its default
 * administrator.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UserManagerDialogTest {
    private File users = new File("users.p7c");
    private File saved = new File("users.p7c.test");

    @Before
    public void keepUsersFile() throws Exception {
        if (users.exists()) {
            // REPLACE_EXISTING overwrites a backup left behind by a run that never reached
            // restoreUsersFile.
            Files.move(users.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @After
    public void restoreUsersFile() throws Exception {
        // Removes whatever file the test wrote before the original returns.
        users.delete();
        if (saved.exists()) {
            Files.move(saved.toPath(), users.toPath());
        }
    }

    @Test
    public void withoutUsersFileTheAdministratorHasEveryRight() {
        Vector<UserAccount> list = UserManagerDialog.getUsers();
        assertEquals(1, list.size());
        UserAccount admin = list.firstElement();
        assertTrue(admin.enabled && admin.userAdmin && admin.editTree && admin.configRights && admin.allowed
                && admin.canWriteLog);
    }

    @Test
    public void editedListSurvivesSaveAndReload() {
        Vector<UserAccount> list = UserManagerDialog.getUsers();
        // The dialog is never shown; doClick runs each button's action on the test thread.
        UserManagerDialog dialog = new UserManagerDialog(null, list);

        // add an operator who may only view charts
        dialog.nameField.setText("operator");
        dialog.passwordField.setText("secret");
        for (int i = 0; i < dialog.rightBoxes.length; i++) {
            // Only boxes 0 and 11 are selected; the reload then expects enabled and canViewCharts
            // true, and editTree, allowed and userAdmin false.
            dialog.rightBoxes[i].setSelected(i == 0 || i == 11);
        }
        dialog.addButton.doClick();
        // add a second one and delete it again
        dialog.nameField.setText("guest");
        // The name field changes but the password field still holds "secret"; the reload count of
        // 2 shows the delete removed this entry.
        dialog.addButton.doClick();
        dialog.deleteButton.doClick();
        // rename the administrator and take one right away
        dialog.userList.setSelectedIndex(0);
        dialog.nameField.setText("root");
        // Clearing box 6 shows up after reload as userAdmin false, while editTree stays true.
        dialog.rightBoxes[6].setSelected(false);
        dialog.applyButton.doClick();
        // OK writes the list to users.p7c, which getUsers then reads back.
        dialog.okButton.doClick();

        Vector<UserAccount> reloaded = UserManagerDialog.getUsers();
        assertEquals(2, reloaded.size());
        UserAccount root = reloaded.get(0);
        assertEquals("root", root.name);
        assertFalse(root.userAdmin);
        assertTrue(root.editTree);
        UserAccount operator = reloaded.get(1);
        assertEquals("operator", operator.name);
        assertEquals("secret", new String(operator.password));
        assertTrue(operator.enabled && operator.canViewCharts);
        assertFalse(operator.editTree || operator.allowed || operator.userAdmin);
    }

    /** Clearing the selection in the preferences' page list keeps the page shown. */
    @Test
    public void preferencesListWithNoSelectionKeepsThePage() {
        PreferenceDialog dialog = new PreferenceDialog(null, "Preferences");
        BasePanel[] pages = new BasePanel[] { page("General"), page("Mail") };
        dialog.buildUi(pages);
        dialog.list.setSelectedIndex(1);
        dialog.list.clearSelection();
        // The page keeps HeaderPanel as its parent, so clearing the selection did not remove it.
        assertTrue(pages[1].getParent() instanceof HeaderPanel);
        dialog.dispose();
    }

    /**
     * A minimal page with empty refresh and reset, named for its entry in the list.
     */
    private static BasePanel page(String name) {
        BasePanel page = new BasePanel() {
            public void refresh() {
            }

            public void reset() {
            }
        };
        page.setName(name);
        return page;
    }
}
