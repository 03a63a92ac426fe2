/*
 * Handles presses and releases on a FloorPlanPanel. In area mode, a press records the starting
 * corner of the new area in newArea, and the release puts the rectangle's corners in order and
 * ends the mode. On both press and release, a popup trigger shows itemPopup over an icon or
 * folderPopup anywhere else. Any other release asks the panel to zoom into the area under the
 * pointer. Every press also stores the icon under it as pressedNode, which later drags and the
 * item menu actions act on.
 */
package app.floorplan;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

////////////////////////////////////////////////////////////////////////////////
final class FloorPlanMouseListener
        implements MouseListener {
	////////////////////////////////////////////////////////////////////////////
	private FloorPlanPanel panel;

	////////////////////////////////////////////////////////////////////////////
	FloorPlanMouseListener(FloorPlanPanel panel) {
		this.panel = panel;
	}


	////////////////////////////////////////////////////////////////////////////
	public final void mousePressed(MouseEvent e) {
		if(panel.areaMode) {
			panel.drawingArea = true;
			// The press point stays in thirdIndex and fourthIndex while the mouse is down, so
			// paint can draw the rubber band from it to the last dragged position.
			panel.newArea.thirdIndex = e.getX();
			panel.newArea.fourthIndex = e.getY();
		}
		// isPopupTrigger is true on press on some platforms and on release on others, so both
		// handlers test it.
		if (e.isPopupTrigger()) {
			if (panel.iconAt(e.getX(), e.getY()) != null)
				panel.itemPopup.show(panel, e.getX(), e.getY());
			else
				panel.folderPopup.show(panel, e.getX(), e.getY());
		}
		// Besides finding the icon, iconAt records where inside it the press landed, which move
		// uses so the icon does not jump under the pointer while dragged.
		panel.pressedNode = panel.iconAt(e.getX(), e.getY());
	}

	////////////////////////////////////////////////////////////////////////////
	public final void mouseReleased(MouseEvent e) {
		if(panel.areaMode) {
			panel.drawingArea = false;
			panel.areaMode = false;
			// Taking min and max orders the corners whichever way the drag went: a press at
			// (200,150) and a release at (50,80) give (50,80) as thirdIndex/fourthIndex and
			// (200,150) as fifthIndex/sixthIndex.
			int tx = Math.min(panel.newArea.thirdIndex, e.getX());
			int ty = Math.min(panel.newArea.fourthIndex, e.getY());
			int tw = Math.max(panel.newArea.thirdIndex, e.getX());
			int th = Math.max(panel.newArea.fourthIndex, e.getY());
			panel.newArea.thirdIndex = tx;
			panel.newArea.fourthIndex = ty;
			panel.newArea.fifthIndex = tw;
			panel.newArea.sixthIndex = th;
		}
		if (e.isPopupTrigger()) {
			if (panel.iconAt(e.getX(), e.getY()) != null)
				panel.itemPopup.show(panel, e.getX(), e.getY());
			else
				panel.folderPopup.show(panel, e.getX(), e.getY());
		} else {
			// zoomIntoChild ignores points outside every area and clicks made while an animation
			// runs.
			panel.zoomIntoChild(e.getX(), e.getY());
		}
	}

	////////////////////////////////////////////////////////////////////////////
	public final void mouseEntered(MouseEvent e) {}

	////////////////////////////////////////////////////////////////////////////
	public final void mouseExited(MouseEvent e) {}

	////////////////////////////////////////////////////////////////////////////
	public final void mouseClicked(MouseEvent e) {}
}
