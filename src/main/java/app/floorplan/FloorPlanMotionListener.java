/*
 * Turns mouse motion over a FloorPlanPanel into updates of that panel. A plain move sets the
 * panel's hoveredNode to whatever nodeAt finds under the pointer, and a drag passes the position
 * to the panel's move. Both then repaint. The panel holds all the state; this listener keeps none
 * of its own.
 */
package app.floorplan;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

////////////////////////////////////////////////////////////////////////////////
final class FloorPlanMotionListener
        implements MouseMotionListener {
	////////////////////////////////////////////////////////////////////////////
	private FloorPlanPanel panel;

	////////////////////////////////////////////////////////////////////////////
	FloorPlanMotionListener(FloorPlanPanel panel) {
		this.panel = panel;
	}

	////////////////////////////////////////////////////////////////////////////
	public final void mouseMoved(MouseEvent e) {
		// nodeAt returns null when the pointer is outside every area, which clears the hover
		// highlight on the next paint.
		panel.hoveredNode = panel.nodeAt(e.getX(), e.getY());
		panel.repaint();
	}

	////////////////////////////////////////////////////////////////////////////
	public final void mouseDragged(MouseEvent e) {
		panel.move(e.getX(), e.getY());
		panel.repaint();
	}
}
