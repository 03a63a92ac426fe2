/*
 * A transparent panel that paints a left-to-right gradient behind three children: a white status
 * label on the left, a value label in the center and a one-row grid panel on the right. setStatus
 * changes the left label's text.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.geom.Point2D;

import javax.swing.JLabel;
import javax.swing.JPanel;

public final class GradientPanel extends JPanel {
    private JLabel statusLabel;
    private JLabel valueLabel;
    private JPanel rightPanel;
    private Color[] gradientColors;

    public GradientPanel() {
        setLayout(new BorderLayout());
        // Not opaque, so the super.paintComponent call does not fill over the gradient.
        setOpaque(false);
        gradientColors = new Color[]{Color.DARK_GRAY, Color.LIGHT_GRAY};
        (statusLabel = new JLabel(" ")).setForeground(Color.WHITE);
        valueLabel = new JLabel(" ");
        rightPanel = new JPanel(new GridLayout(1, 0));
        add(statusLabel, "West");
        add(valueLabel, "Center");
        add(rightPanel, "East");
    }

    public final void setStatus(final String text) {
        statusLabel.setText(text);
    }

    @Override
    protected final void paintComponent(final Graphics g) {
        final Graphics2D g2 = (Graphics2D) g;
        // Band width for each pair of adjacent colors; needs at least two colors. Example: width
        // 300 with two colors gives one band from 0 to 300.
        final int n = this.getWidth() / (gradientColors.length - 1);
        for (int i = 0; i < gradientColors.length - 1; ++i) {
            g2.setPaint(new GradientPaint(new Point2D.Double(n * i, 0.0), gradientColors[i], new Point2D.Double((i + 1) * n, 0.0), gradientColors[i + 1]));
            g2.fillRect(i * n, 0, n, this.getHeight());
        }
        super.paintComponent(g);
    }
}
