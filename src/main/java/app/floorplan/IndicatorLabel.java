/*
 * Label that paints a fixed text, optionally on a coloured rounded box, with markers at the start
 * of the constructor string choosing the box and text colours.
 */
package app.floorplan;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

import javax.swing.JLabel;

final class IndicatorLabel extends JLabel {
    private String displayText;
    private boolean isHighlighted;
    private boolean isReversed;
    private int colorCode;

    IndicatorLabel(String s) {
        isHighlighted = false;
        isReversed = false;
        // "*<digit>" prefix: highlighted with the colour given by the digit
        if (s.startsWith("*")) {
            s = s.substring(1);
            isHighlighted = true;
            // Turns the digit character into its number, e.g. '3' minus 48 gives 3.
            colorCode = s.charAt(0) - 48;
            s = s.substring(1);
        }
        // Checked after the star prefix, so "*3-Text" is both highlighted and reversed, while
        // "-Text" alone gives white text with no box.
        if (s.startsWith("-")) {
            s = s.substring(1);
            isReversed = true;
        }
        displayText = s;
    }

    @Override
    public final void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;
        FontRenderContext frc = g2d.getFontRenderContext();
        TextLayout textLayout = new TextLayout(displayText, g2d.getFont(), frc);
        Rectangle2D rect = g2d.getFontMetrics().getStringBounds(displayText, g2d);
        if (isHighlighted) {
            // Reversed overrides the digit, so the box is blue whatever code was given.
            if (isReversed) {
                g2d.setColor(Color.BLUE);
            } else {
                switch (colorCode) {
                    case 2:
                        g2d.setColor(Color.YELLOW);
                        break;

                    case 3:
                        g2d.setColor(Color.RED);
                        break;

                    case 9:
                        g2d.setColor(Color.BLUE);
                        break;

                    default:
                        g2d.setColor(Color.GREEN);
                        break;
                }
            }
            // The box starts at x 0 and is 6 px wider than the text, which is drawn from x 5.
            g2d.fillRoundRect(0, (int)(getHeight() - rect.getHeight()) / 2 + 3, (int)rect.getWidth() + 6, (int)rect.getHeight() + 3, 10, 10);
        }
        g2d.setColor(Color.BLACK);
        // White text for code 3 (red box) or when reversed; black otherwise, including
        // unhighlighted labels.
        if (colorCode == 3 || isReversed) {
            g2d.setColor(Color.WHITE);
        }
        textLayout.draw(g2d, 5F, (int)(getHeight() + rect.getHeight()) / 2);
    }
}
