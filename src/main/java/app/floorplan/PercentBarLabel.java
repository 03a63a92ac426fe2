package app.floorplan;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

/**
 * This class shows a percentage bar painted with a color gradient
 */
final class PercentBarLabel extends JLabel {

  /** percentage shown by the bar, taken from the alpha of the color */
  private int alpha;

  /** color of the bar */
  private Color color;

  /** Constructor that initiates the label with its color; the alpha of the color gives the percentage */
  PercentBarLabel(Color barColor) {
    // The alpha channel, 0 to 255, is read as the percentage to display.
    alpha = barColor.getAlpha();
    // getRGB keeps the alpha, so this Color is still translucent.
    color = new Color(barColor.getRGB());
  }

  /** This methods paints the object into the GUI */
  @Override
  public final void paint(Graphics g) {
    Graphics2D g2d = (Graphics2D) g;

    // The gradient reaches full colour at half the bar; for width 200 and alpha 50 it ends at (50,
    // 50).
    GradientPaint gp = new GradientPaint(0, 0, Color.white, getWidth() * alpha / 200, getWidth() * alpha / 200, color);
    g2d.setPaint(gp);

    // For width 200 and alpha 50 the bar fills the first 100 pixels.
    g2d.fillRect(0, 0, (getWidth() * alpha) / 100, getHeight());
    // Only at alpha 255 is the rest left unpainted.
    if (alpha != 255) {
      g2d.setColor(getBackground());
      g2d.fillRect((getWidth() * alpha) / 100, 0, getWidth(), getHeight());
    }
    g2d.setColor(Color.white);
    // The text starts at the centre, so it is not centred itself.
    g2d.drawString(alpha + " %", getWidth() / 2, getHeight() / 2);
  }

}
