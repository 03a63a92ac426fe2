/*
 * Modal preferences dialog: a list of page names on the left and the selected BasePanel shown in a
 * HeaderPanel on the right. buildUi must be called once after construction with the pages; it
 * wires the list so each selection shows the matching page and its name. OK calls refresh on every
 * page then hides the dialog, Cancel and the close box only hide it, and applyAll calls reset on
 * every page.
 */
package app.ui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class PreferenceDialog extends JDialog {
    JList list;
    private BasePanel[] pages;

    public PreferenceDialog(final Frame owner, final String title) {
        super(owner, title, true);
        // Closing only hides the dialog; the pages and their state are kept for the next showing.
        this.addWindowListener(new WindowAdapter() {
            public final void windowClosing(final WindowEvent windowEvent) {
                setVisible(false);
            }
        });
    }

    /**
     * Must be called only after buildUi has set pages; before that it throws
     * NullPointerException.
     */
    public final void applyAll() {
        for (int i = 0; i < pages.length; ++i) pages[i].reset();
    }

    public final void buildUi(final BasePanel[] array) {
        final JButton okButton = new JButton(ResourceBundle.getBundle("i18n/ManagerBundle").getString("OK"));
        okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent actionEvent) {
                // Every page is refreshed, in list order, before the dialog hides.
                for (int i = 0; i < PreferenceDialog.this.pages.length; ++i) {
                    PreferenceDialog.this.pages[i].refresh();
                }
                setVisible(false);
            }
        });
        final JButton cancelButton = new JButton(ResourceBundle.getBundle("i18n/ManagerBundle").getString("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent actionEvent) {
                setVisible(false);
            }
        });
        final HeaderPanel headerPanel = new HeaderPanel();
        final String[] listData = new String[array.length];
        // listData[j] is page j's name, so a selected list index is also the index into array.
        for (int j = 0; j < array.length; ++j) listData[j] = array[j].getName();
        list = new JList<>(listData);
        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public final void valueChanged(final ListSelectionEvent listSelectionEvent) {
                // Clearing the selection gives index -1: the page shown stays.
                if (list.getSelectedIndex() == -1) {
                    return;
                }
                // The header shows the page name and its center takes the page itself.
                headerPanel.getHeader().setStatus((String) PreferenceDialog.this.list.getSelectedValue());
                headerPanel.setCenter(array[list.getSelectedIndex()]);
            }
        });
        pages = array;
        final JScrollPane scrollPane = new JScrollPane(list);
        headerPanel.setPreferredSize(new Dimension(300, 450));
        final JSplitPane splitPane;
        (splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane, headerPanel)).setContinuousLayout(true);
        final DefaultFormBuilder builder;
        (builder = new DefaultFormBuilder(new FormLayout("460, 10, 90, 10, 90", ""))).setDefaultDialogBorder();
        builder.append(splitPane, 5);
        builder.appendSeparator();
        builder.append("");
        builder.append(okButton);
        builder.append(cancelButton);
        this.getContentPane().add(builder.getPanel());
        // Fires the listener so the first page shows at once; with an empty array JList ignores
        // the index and no page is shown.
        list.setSelectedIndex(0);
    }
}
