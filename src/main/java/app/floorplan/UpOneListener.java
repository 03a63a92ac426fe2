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
		// the root folder has no folder above it
		if (panel.currentFolder.getParent() == null)
			return;
		panel.targetNode = panel.currentFolder;
		// The parent's image becomes the background right away, and the current folder's image
		// zooms out over it.
		panel.background = panel.loadImage(((DeviceNode) panel.currentFolder
				.getParent()).label);
		panel.zoomImage = panel.loadImage(panel.targetNode.label);
		final Thread animation = new Thread(new UpOneAnimation(this));
		animation.start();
	}
}
