package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A status readout made of an icon label and a coloured LED label.
 *
 */
public final class GaugePanel extends JPanel {

    private LedLabel led;
    private JPanel   panel;
    private JLabel   label;
    private int      baseSize;
    private double   scale;

    /**
     * The LED graphic.
     */
    final class LedLabel extends JLabel {

        /** State of LED <b>this</b>. */
        int state;
        boolean lit = true;

        /**
         * Draws the gradient graphic to the parent, then blends it to
         * the text label content.
         */
        @Override
        public final void paint(Graphics parent) {

            Graphics2D g      = (Graphics2D) parent;
            Color      colour = Color.green;

            /*
             * Set rendering hints.
             */
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);

            /*
             * If the LED is lit, set its code-defined color.
             */
            if (lit) {
                // Only states 0, 1 and 2 pick a colour; any other value keeps the green set above.
                switch (state) {
                    case 0:
                        colour = Color.green;
                        break;
                    case 1:
                        colour = Color.yellow;
                        break;
                    case 2:
                        colour = Color.red;
                        break;
                }
                /*
                 * Slightly unorthodox way of commanding an alpha
                 * transparent colour...
                 */
            } else {
                // When unlit nothing is drawn here, so only the label text and icon painted by
                // super show.
                g.setColor(new Color(0, 0, 0, 0));
            }

            /*
             * Draw a rounded rectangle with vertical gradient.
             */
            if (lit) {
                parent.setColor(colour.darker());
                // The outline is inset by one pixel so its right and bottom edges stay inside the
                // component.
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 20, 20);

                g.setPaint(new GradientPaint(0, 0, colour.darker(), 0,
                        getHeight(), colour));
                g.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 20, 20);

                // A white-to-transparent gradient over the top 20 pixels gives the highlight;
                // below that it is fully transparent.
                g.setPaint(new GradientPaint(0, 0, Color.white, 0, 20,
                        new Color(255, 255, 255, 0)));
                g.fillRoundRect(3, 3, getWidth() - 6, getHeight() - 2, 20, 20);
            }

            /*
             * Paint the JLabel.
             */
            super.paint(parent);
        }
    }

    /**
     * Creates a GaugePanel.
     */
    public GaugePanel() {

        Dimension size;
        int       w;
        int       h;

        /*
         * Use a semi-reasonable base size for this gauge.
         */
        size = Toolkit.getDefaultToolkit().getScreenSize();
        // The base size is the width a 4:3 screen of this height would have, capped at the real
        // width; for 1920x1080 that is min(1440, 1920) = 1440.
        baseSize = Math.min(size.height * 4 / 3, size.width);

        /*
         * ...and a semi-reasonable scaling factor.
         */
        scale = 1.0;
        // Only an exact 1280x1024 screen gets a scale other than 1, here 16/15 (about 1.067).
        if (size.height == 1024 && size.width == 1280) {
            scale = (double) 16 / 15;
        }
        // Width and height come from the base size times fixed factors, divided or multiplied by
        // the scale; with base 1440 and scale 1 the width is about 971 and the height about 538.
        // The resulting size is not applied to any component.
        w = (int) (baseSize * Math.sqrt(0.45492214626736116) / scale);
        h = (int) (baseSize * Math.sqrt(0.13997471185378088) * scale);
        size = new Dimension(w, h);

        /*
         * Instantiate everything.
         */
        panel = new JPanel();
        label = new JLabel();
        led = new LedLabel();
        panel.setLayout(new GridBagLayout());
        label.setText("");
        panel.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(0, 2, 0, 2), 0, 0));
        panel.add(led, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                scaledInsets(2, 2, 2, 2), 0, 0));
        // Minimum and maximum are both 75x10, so the layout keeps the LED at that size wherever it
        // honours these limits.
        led.setMinimumSize(new Dimension(75, 10));
        led.setMaximumSize(new Dimension(75, 10));

        setLayout(new BorderLayout());
        add(panel, BorderLayout.CENTER);
    }

    /**
     * Sets LED light <b>on</b> or <b>off</b>.
     * @param light to set
     */
    public final void setLit(boolean light) {
        // This always enables the label, whatever light is; the change to lit only shows on the
        // next repaint.
        label.setEnabled(true);
        led.lit = light;
    }

    /**
     * Sets status text and icon and the LED state.
     * @param status to set
     * @param state the LED state
     * @param icon to set
     */
    public final void setStatus(String status, int state, Icon icon) {

        // The font, text and alignment are set again on every call; the new state only shows on
        // the next repaint.
        led.setFont(led.getFont().deriveFont(Font.PLAIN, 11));
        led.setText(status);
        label.setIcon(icon);
        led.setHorizontalAlignment(SwingConstants.CENTER);
        led.state = state;
    }

    /**
     * Scales the given amount by the base size.
     * @param top
     * @param left
     * @param bottom
     * @param right
     * @return The scaled insets
     */
    private Insets scaledInsets(int top, int left, int bottom, int right) {

        // Each inset is baseSize times the given amount divided by 1000, rounded half up by the
        // +500; with base 1440 and amount 2, (2880+500)/1000 = 3, then times the scale.
        int t = (int) (((baseSize * top) + 500) / 1000 * scale);
        int b = (int) (((baseSize * bottom) + 500) / 1000 * scale);
        // Left and right always use 2 rather than the left and right arguments, and are divided by
        // the scale instead of multiplied.
        int l = (int) (((baseSize * 2) + 500) / 1000 / scale);
        int r = (int) (((baseSize * 2) + 500) / 1000 / scale);

        return new Insets(t, l, b, r);
    }
}
