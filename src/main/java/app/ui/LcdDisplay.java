/*
 * Paints two green lines on black: a duration from the seconds count and a percentage; each setter
 * stores its value and repaints.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * An LCD-style readout of the battery autonomy (h:mm:ss) and charge (percent).
 */
public final class LcdDisplay extends JComponent {

    private int percent;
    private int seconds;

    public LcdDisplay() {
        setPreferredSize(new Dimension(120, 60));
    }

    public final void setPercent(int percent) {
        this.percent = percent;
        repaint();
    }

    public final void setElapsedSeconds(int seconds) {
        this.seconds = seconds;
        repaint();
    }

    @Override
    protected final void paintComponent(Graphics g) {
        g.setColor(Color.black);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Color.green);
        g.setFont(new Font("Monospaced", Font.BOLD, 20));
        // Hours do not wrap: 90061 seconds shows as 25:01:01, with minutes and seconds always in
        // two digits.
        g.drawString(String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60), 8, 26);
        g.setFont(new Font("Monospaced", Font.BOLD, 14));
        // The percent is drawn as given, without a range check.
        g.drawString(percent + " %", 8, 50);
    }
}
