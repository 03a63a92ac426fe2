/*
 * Draws each node of a tree of DeviceNode objects, choosing its icon from the node's state both
 * before and after the default renderer does its work. One renderer instance draws every row, so
 * each call sets all icons and colours again and nothing carries over from the node drawn before.
 */
package app.settings;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree cell renderer choosing the icons from the node's alarm state.
 */

public final class StatusTreeRenderer extends DefaultTreeCellRenderer {

    /**
     * Return a tree cell renderer component.
     */

    @Override
    public final Component getTreeCellRendererComponent (
        JTree tree,
        Object node,
        boolean selected,
        boolean expanded,
        boolean leaf,
        int row,
        boolean hasFocus) {

	    // Every node handed to this tree must be a DeviceNode; any other object fails this cast.
	    DeviceNode dn = (DeviceNode)node;

        this.setLeafIcon (UIManager.getIcon ("Tree.leafIcon"));

		// The first true test wins: information, then emergency, then warning. A node with none of
		// these shows the plain folder when closed.
		if (dn.hasInformation()) {
			this.setClosedIcon (DeviceNode.blueMarkIcon);
	    }
	    else if (dn.hasEmergency()) {
	        this.setClosedIcon (DeviceNode.redMarkIcon);
	    }
		else if (dn.hasWarning()) {
			this.setClosedIcon (DeviceNode.yellowMarkIcon);
		}
        else {
            this.setClosedIcon (DeviceNode.folderIcon);
        }

		this.setOpenIcon (DeviceNode.folderIcon);
        this.setTextSelectionColor (UIManager.getColor ("Tree.selectionForeground"));
        this.setTextNonSelectionColor (UIManager.getColor ("Tree.textForeground"));
        this.setBackgroundSelectionColor (UIManager.getColor ("Tree.selectionBackground"));
        this.setBackgroundNonSelectionColor (UIManager.getColor ("Tree.textBackground"));
        this.setBorderSelectionColor (UIManager.getColor ("Tree.selectionBorderColor"));

        // The default renderer picks the leaf, open or closed icon set above and applies the
        // colours. The lines after it only override the icon.
        super.getTreeCellRendererComponent (tree, node, selected, expanded, leaf, row, hasFocus);

        if (leaf) {
            // A dummy leaf shows the folder icon instead of the node's badge.
            if (dn.isDummy()) {
                this.setIcon (this.getOpenIcon());
            }
			else {
                this.setIcon (dn.badgeIcon);
            }
        }

		// Type 1 nodes show the world icon, whatever was chosen above.
		if (dn.nodeType == 1) {
			this.setIcon (DeviceNode.worldIcon);
		}

        return this;
    }
}
