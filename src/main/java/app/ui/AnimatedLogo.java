/*
 * Cross-fades two images: the first is drawn at full strength, then the second over it at the
 * current alpha, so alpha 0 shows only the first and 1 only the second. The Swing timer started in
 * the constructor changes the alpha on each tick and repaints, so the fade runs on the event
 * thread from the moment the logo is built.
 */
package app.ui;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Logo of the About window: fades from one image to the other and back, in steps of 0.02 every
 * 50 ms.
 */
public final class AnimatedLogo extends JComponent implements ActionListener {
    private Image firstImage;
    private Image secondImage;
    private float fadeAlpha = 0.0f;
    private float step = 0.02f;

    public AnimatedLogo(final URL firstUrl, final URL secondUrl, final int width, final int height) {
        firstImage = Toolkit.getDefaultToolkit().getImage(firstUrl);
        secondImage = Toolkit.getDefaultToolkit().getImage(secondUrl);
        setPreferredSize(new Dimension(width, height));
        setSize(width, height);
        new Timer(50, this).start();
    }

    public final void actionPerformed(final ActionEvent event) {
        fadeAlpha += step;
        // Turns at either end, so the logo goes on fading back and forth.
        if (fadeAlpha >= 1.0f || fadeAlpha <= 0.0f) {
            // Float steps of 0.02 can land just past either end; clamping keeps the alpha within
            // 0..1, the range AlphaComposite.getInstance accepts.
            fadeAlpha = Math.max(0.0f, Math.min(1.0f, fadeAlpha));
            step = -step;
        }
        repaint();
    }

    @Override
    protected final void paintComponent(final Graphics graphics) {
        // The composite is set on a copy of the graphics, so the alpha does not carry over to the
        // rest of the painting.
        final Graphics2D graphics2D = (Graphics2D) graphics.create();
        graphics2D.drawImage(firstImage, 0, 0, getWidth(), getHeight(), this);
        graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fadeAlpha));
        graphics2D.drawImage(secondImage, 0, 0, getWidth(), getHeight(), this);
        graphics2D.dispose();
    }
}
