package app.ui;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Message boxes shown by the manager.
 */
public final class MessageDialogs {

    /**
     * With a null parent, JOptionPane uses its default frame.
     */
    public static void showMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message);
    }
}
