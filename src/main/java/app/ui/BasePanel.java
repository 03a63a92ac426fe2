package app.ui;

import javax.swing.JPanel;

/**
 * One page of the preferences window (PreferenceDialog), listed by its name.
 */
public abstract class BasePanel extends JPanel {

    /**
     * Applies the values shown and saves them.
     */
    public abstract void refresh();

    /**
     * Loads the saved values into the page.
     */
    public abstract void reset();
}
