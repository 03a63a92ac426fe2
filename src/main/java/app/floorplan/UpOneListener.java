/*
 * Action of the folder popup's up-one item. Unless the current folder is the root or an animation
 * is running, it prepares the panel for the shrink animation and starts UpOneAnimation on a new
 * thread. The parent's image becomes the background, the current folder's image becomes the zoom
 * image, and the current folder becomes the target.
 */
package app.floorplan;

import app.settings.DeviceNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

////////////////////////////////////////////////////////////////////////////////
final class UpOneListener implements ActionListener {
	////////////////////////////////////////////////////////////////////////////
	final FloorPlanPanel panel;

	////////////////////////////////////////////////////////////////////////////
	UpOneListener(FloorPlanPanel panel) {
		this.panel = panel;
	}

	////////////////////////////////////////////////////////////////////////////
	public final void actionPerformed(ActionEvent ae) {
		// the root folder has no folder above it; and no second animation starts while one runs
		if (panel.currentFolder.getParent() == null || panel.pulsing || panel.zoomingIn)
			return;
		panel.targetNode = panel.currentFolder;
		// Both images are loaded here on the event thread; loadImage waits only on first use of a
		// path, since later calls hit the cache.
		panel.background = panel.loadImage(((DeviceNode) panel.currentFolder
				.getParent()).label);
		panel.zoomImage = panel.loadImage(panel.targetNode.label);
		final Thread animation = new Thread(new UpOneAnimation(this));
		// zoomingIn is set before the thread starts, so the first repaint already uses
		// drawZoomImage and further clicks return early.
		panel.zoomingIn = true;
		animation.start();
	}
}
