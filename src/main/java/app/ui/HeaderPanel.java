package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Provides the top viewing panel on which graphic elements are placed.
 *
 */
public final class HeaderPanel extends SlotPanel {

    private GradientPanel header;

    /**
     * Creates a HeaderPanel.
     */
    public HeaderPanel() {

        CompoundBorder cb;
        MatteBorder    ub;
        MatteBorder    lb;
        EmptyBorder    eb;

        // BorderLayout is set again here after the SlotPanel constructor already set it, which
        // drops the regions that layout tracked, while the placeholder panels stay as children.
        setLayout(new BorderLayout());

        header = new GradientPanel();
        header.setForeground(Color.white);

        /*
         * Configure the border.
         */
        ub = BorderFactory.createMatteBorder(1, 1, 0, 0, Color.white);
        lb = BorderFactory.createMatteBorder(0, 0, 1, 0 , Color.gray);
        eb = new EmptyBorder(3,5,3,5);
        // Outermost is the grey bottom line, then the white top and left lines, then 3 and 5
        // pixels of empty padding inside.
        cb = BorderFactory.createCompoundBorder(
        BorderFactory.createCompoundBorder(lb,ub),eb);
        header.setBorder(cb);
        // The header goes through setNorth because SlotPanel rejects every add overload.
        setNorth(header);
    }

    /**
     * Returns the <b>header</b> field.
     * @return The <b>header</b> field.
     */
    public final GradientPanel getHeader() {
        return header;
    }
}
