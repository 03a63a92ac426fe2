/*
 * Wraps a single component as the content of an internal frame.
 */
package app.pdu;

import java.awt.Component;

import javax.swing.JInternalFrame;

public final class PanelFrame extends JInternalFrame
{

    PanelFrame(Component c)
    {
        getContentPane().add(c);
    }
}
