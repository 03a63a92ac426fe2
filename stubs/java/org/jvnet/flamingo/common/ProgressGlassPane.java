// Stand-in for org.jvnet.flamingo.common.ProgressGlassPane (Flamingo): a glass pane that paints a message in its colours.
package org.jvnet.flamingo.common;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JRootPane;

/**
 * Glass pane of a root pane. While visible it paints a band across its lower part, filled from
 * the fill colour to the highlight colour, with the message centred in the text colour.
 */
public class ProgressGlassPane extends JComponent {

    private final JRootPane rootPane;
    private Color textColor = Color.BLACK;
    private Color fillColor = Color.LIGHT_GRAY;
    private Color highlightColor = Color.WHITE;
    private String message = "";

    public ProgressGlassPane(JRootPane rootPane) {
        this.rootPane = rootPane;
        setOpaque(false);
    }

    /**
     * @param text colour of the message and the band's border
     * @param fill colour at the top of the band
     * @param highlight colour at the bottom of the band
     */
    public void setGlassPaneColors(Color text, Color fill, Color highlight) {
        textColor = text;
        fillColor = fill;
        highlightColor = highlight;
        repaint();
    }

    public void setMessage(String message) {
        this.message = message;
        rootPane.repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int width = getWidth();
        int height = getHeight();
        int bandHeight = Math.max(40, height / 6);
        int top = height - bandHeight - 20;
        g2.setPaint(new GradientPaint(0, top, fillColor, 0, top + bandHeight, highlightColor));
        g2.fillRoundRect(20, top, width - 40, bandHeight, 16, 16);
        g2.setColor(textColor);
        g2.drawRoundRect(20, top, width - 41, bandHeight - 1, 16, 16);
        g2.setFont(getFont() != null ? getFont().deriveFont(Font.BOLD, 18f) : new Font(Font.SANS_SERIF, Font.BOLD, 18));
        FontMetrics fm = g2.getFontMetrics();
        String text = message == null ? "" : message;
        g2.drawString(text, (width - fm.stringWidth(text)) / 2, top + (bandHeight + fm.getAscent() - fm.getDescent()) / 2);
        g2.dispose();
    }
}
