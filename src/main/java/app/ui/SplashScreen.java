/*
 * Shows a 500 by 335 splash window that fades extra artwork in and then hides itself. The
 * constructor loads four images, waits for all of them, centers and shows the window, and starts
 * its own thread. run waits one second, raises fadeAlpha by 0.01 and repaints every 50 ms a
 * hundred times, waits another second and hides the window. paint composes each frame in an
 * offscreen buffer: base and overlay images, a sheared label, then the fade and footer images and
 * footer text at the current alpha.
 */
package app.ui;

import app.layout.WindowUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.URL;

public final class SplashScreen extends Window implements Runnable {
    private float fadeAlpha = 0.0f;
    private Image footerImage;
    private Image overlayImage;
    private Image fadeImage;
    private Image baseImage;
    private Image buffer;
    /**
     * The footer image's top lies this many pixels above the buffer's bottom edge; with height 335
     * it is drawn at y = 247.
     */
    private int footerOffset = 88;
    private String footerText;

    public SplashScreen(final Frame owner, final URL footerUrl, final URL overlayUrl, final URL fadeUrl,
                        final URL baseUrl, final String text, final int x, final int y, final int width, final int height) {
        super(owner);
        footerText = text;
        final Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
        baseImage = defaultToolkit.getImage(baseUrl);
        footerImage = defaultToolkit.getImage(footerUrl);
        overlayImage = defaultToolkit.getImage(overlayUrl);
        fadeImage = defaultToolkit.getImage(fadeUrl);
        final MediaTracker mediaTracker;
        (mediaTracker = new MediaTracker(owner)).addImage(footerImage, 0);
        mediaTracker.addImage(overlayImage, 0);
        mediaTracker.addImage(fadeImage, 0);
        mediaTracker.addImage(baseImage, 0);
        try {
            // Blocks the constructor until every image has loaded or failed; an interrupt is
            // printed and construction goes on.
            mediaTracker.waitForAll();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // The buffer size matches the centered window, so one drawImage at 0, 0 covers it.
        buffer = new BufferedImage(500, 335, BufferedImage.TYPE_INT_ARGB);
        WindowUtils.centerWindow(this, 500, 335);
        setVisible(true);
        new Thread(this).start();
    }

    @Override
    public final void update(final Graphics graphics) {
        this.paint(graphics);
    }

    @Override
    public final void paint(final Graphics graphics) {
        final Graphics2D graphics2D;
        (graphics2D = (Graphics2D) buffer.getGraphics()).drawImage(baseImage, 0, 0, this);
        graphics2D.drawImage(overlayImage, 0, 0, this);
        graphics2D.setColor(Color.BLACK);
        final Font font;
        graphics2D.setFont(font = graphics2D.getFont().deriveFont(Font.PLAIN, 12.0f));
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final int stringWidth = this.getFontMetrics(font).stringWidth("3.5");
        // Centers the label horizontally on x = 88 with its baseline at y = 240; for a width of 18
        // the origin moves to 79, 240. The shear and translate are undone in reverse order below
        // so later drawing uses plain coordinates.
        graphics2D.translate(88 - stringWidth / 2, 240);
        graphics2D.shear(0.0, 0.2);
        // A white rounded backdrop is drawn only when the label is wider than 30 pixels.
        if (stringWidth > 30) {
            graphics2D.setColor(Color.WHITE);
            graphics2D.fillRoundRect(-2, -15, stringWidth + 4, 17, 3, 3);
            graphics2D.setColor(Color.BLACK);
        }
        graphics2D.drawString("3.5", 0, 0);
        graphics2D.shear(0.0, -0.2);
        graphics2D.translate(-88 + stringWidth / 2, -240);
        // fadeAlpha goes from 0 to about 1, and the composite also stays in force for the footer
        // image and text drawn after it.
        graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, fadeAlpha));
        graphics2D.drawImage(fadeImage, 0, 0, this);
        graphics2D.drawImage(footerImage, 0, buffer.getHeight(this) - footerOffset, this);
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.setColor(Color.BLACK);
        // Right-aligned 30 pixels from the buffer's right edge at baseline 310, with the width
        // measured using the window's own font.
        graphics2D.drawString(footerText, buffer.getWidth(this) - 30 - getFontMetrics(getFont()).stringWidth(footerText), 310);
        graphics.drawImage(buffer, 0, 0, this);
    }

    @Override
    public final void run() {
        int n = 0;
        try {
            Thread.sleep(1000L);
            // A hundred 50 ms steps take about five seconds, between the two one-second pauses.
            while (n++ < 100) {
                fadeAlpha += 0.01;
                Thread.sleep(50L);
                repaint();
            }
            Thread.sleep(1000L);
            setVisible(false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
