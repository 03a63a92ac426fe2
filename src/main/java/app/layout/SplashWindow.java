/*
 * Shows an image in a centered owned window for a few seconds: the constructor loads the image and
 * blocks until the MediaTracker reports it, then shows the window and starts a thread that
 * repaints it and finally hides it.
 */
package app.layout;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;

public final class SplashWindow extends Window implements Runnable {

	private Image image;

	public SplashWindow(Frame frame, URL url, int width, int height) {
		super(frame);

		image = Toolkit.getDefaultToolkit().getImage(url);
		MediaTracker mt = new MediaTracker(frame);
		mt.addImage(image, 0);

		// Warten bis das Bild da ist
		try {
		   mt.waitForAll();
		} catch (Exception e) {
		   e.printStackTrace();
		}
		
		WindowUtils.centerWindow(this, 400, 256);

		setVisible(true);
		(new Thread(this)).start(); // Zeichenschleife starten
	}

	@Override
	public void update(Graphics g) {
		paint(g);
	}

	@Override
	public void paint(Graphics g) {
		g.drawImage(image, 0, 0, this);
	}

	public void run() {
		int i = 0;
		try {
		   // i++ < 50 runs 50 passes of 100 ms, giving about five seconds of display before
		   // hiding.
		   while (i++ < 50) {
			  Thread.sleep(100);
			  repaint();
		   }
		   this.setVisible (false);
		} catch (Exception e) {
		   e.printStackTrace();
		}
	}

}
