/*
 * Runs on its own thread to animate leaving the current folder for its parent, then switches
 * folders on the event dispatch thread. It steps animStep from 1 to 19 at 20 ms a frame. Meanwhile
 * zoomingIn, set by UpOneListener before the thread starts, makes paint draw the folder's image
 * shrinking toward the folder's rectangle over the parent's background. The switch clears
 * zoomingIn, shows the parent, and makes the frame's combo and tree selection match it.
 */
package app.floorplan;

import app.settings.DeviceNode;

import app.settings.UpsManagerFrame;

import javax.swing.SwingUtilities;

////////////////////////////////////////////////////////////////////////////////
final class UpOneAnimation
        implements Runnable {
	////////////////////////////////////////////////////////////////////////////
	private UpOneListener owner;

	////////////////////////////////////////////////////////////////////////////
	UpOneAnimation(UpOneListener owner) {
		this.owner = owner;
	}

	////////////////////////////////////////////////////////////////////////////
	public final void run() {
		// The folder is read once at the start, so the parent found after the loop belongs to the
		// folder the animation began from.
		DeviceNode currentFolder = owner.panel.currentFolder;
		int i = 1;
		do {
			owner.panel.animStep = i;
			owner.panel.repaint();
			try {
				Thread.sleep(20L);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} while (++i < 20);
		final DeviceNode parentFolder = (DeviceNode) currentFolder.getParent();
		// the folder and the tree change on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			public final void run() {
				owner.panel.zoomingIn = false;
				owner.panel.showFolder(parentFolder, owner.panel.treeModel);
				owner.panel.repaint();
				((UpsManagerFrame) owner.panel.getParent().getParent().getParent() .getParent().getParent())
						.selectCombo(parentFolder.getPathName());
				((UpsManagerFrame) owner.panel.getParent().getParent().getParent() .getParent().getParent()).tree.getSelectionModel()
						.setSelectionPath(parentFolder.getTreePath());
			}
		});
	}
}
