/*
 * Keeps one component in each of the five BorderLayout regions. The constructor fills every region
 * with an empty placeholder, and all the add overloads throw, so a region's content changes only
 * through setNorth or setCenter. Each setter removes the current component, adds the new one
 * through the parent's add, and updates the field.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Fixed North, South, East, West and Center components for a JPanel container.
 *
 */
public class SlotPanel extends JPanel {

    /**
     * Each field holds the component now shown in its region, so a setter knows what to remove
     * before adding the replacement.
     */
    private JComponent north, south, center, east, west;

    /**
     * Creates a SlotPanel.
     */
    public SlotPanel() {
        
        setLayout(new BorderLayout());
        // Placeholders are sized 0 by 0 so that an unfilled region takes no space in the
        // BorderLayout.
        north  = new JPanel();
        north.setPreferredSize(new Dimension(0,0));
        south  = new JPanel();
        south.setPreferredSize(new Dimension(0,0));
        center = new JPanel();
        center.setPreferredSize(new Dimension(0,0));
        east  = new JPanel();
        east.setPreferredSize(new Dimension(0,0));
        west   = new JPanel();
        west.setPreferredSize(new Dimension(0,0));
        // super.add is required here because this class's own add overloads always throw.
        super.add(north, BorderLayout.NORTH);
        super.add(south, BorderLayout.SOUTH);
        super.add(center, BorderLayout.CENTER);
        super.add(east, BorderLayout.EAST);
        super.add(west, BorderLayout.WEST);
    }

    /**
     * Illegal.
     */
    @Override
    public Component add(final Component comp) {
        // Throws unconditionally, so components can only be placed through the region setters.
        throw new RuntimeException("use the setter instead");
    }

    /**
     * Illegal.
     */
    @Override
    public Component add(final Component comp, final int position) {
        throw new RuntimeException("use the setter instead");
    }

    /**
     * Illegal.
     */
    @Override
    public void add(Component comp, Object constraints) {
        throw new RuntimeException("use the setter instead");
    }

    /**
     * Illegal.
     */
    @Override
    public void add(Component comp, Object constraints, int index) {
        throw new RuntimeException("use the setter instead");
    }

    /**
     * Illegal.
     */
    @Override
    public Component add(String name, Component comp) {
        throw new RuntimeException("use the setter instead");
    }

    /**
     * Sets the <b>north</b> component.
     */
    public final void setNorth(final JComponent component) {
        // Without this removal the old component would stay a child of this panel, although
        // BorderLayout would no longer lay it out.
        remove(north);
        super.add(component, BorderLayout.NORTH);
        north = component;
        // Revalidating, then repainting, lays out and draws the new component when the swap
        // happens after the panel is already shown.
        revalidate();
        repaint();
    }

    /**
     * Sets the <b>center</b> component.
     * @param component
     */
    public final void setCenter(final JComponent component) {
        remove(center);
        super.add(component, BorderLayout.CENTER);
        center = component;
        revalidate();
        repaint();
    }
}
