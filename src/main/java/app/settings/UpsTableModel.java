/*
 * Presents a vector of DeviceNode rows as a five-column table: name, last update time, host and
 * port, a background colour and a status icon. The first three columns carry a prefix built from
 * the node's status and active flag once it has been updated. The colour column depends on whether
 * the row is the main manager's current entry and whether the shared MonitorContext is running.
 */
package app.settings;

import Venus.UPSnmp;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public final class UpsTableModel extends AbstractTableModel {

    private Vector<DeviceNode> rows;
    /**
     * Static, so every instance shares it, and the model constructed last decides which context
     * all of them test.
     */
    private static MonitorContext ups;

    public UpsTableModel (MonitorContext context) {

        ups = context;
	    this.rows = new Vector<DeviceNode>();
    }

    public UpsTableModel (Vector<DeviceNode> models, MonitorContext context) {

        // The caller's vector is used directly, so rows it adds or removes later show up in
        // getRowCount and getValueAt.
        this.rows = models;
        ups = context;
    }

    public final int getColumnCount() {

        return 5;
    }

    public final int getRowCount() {

        return this.rows.size();
    }

    @Override
    public final String getColumnName (int column) {

        switch (column) {
			case 0: return ResourceBundle.getBundle ("i18n/ManagerBundle").getString("tabmod1");
			case 1: return ResourceBundle.getBundle ("i18n/ManagerBundle").getString("tabmod2");
			case 2: return ResourceBundle.getBundle ("i18n/ManagerBundle").getString("tabmod3");
			case 3: return ResourceBundle.getBundle ("i18n/ManagerBundle").getString("tabmod4");
			// Columns 0 to 3 have their own keys; any other index, 4 included, gets the fifth
			// heading.
			default: return ResourceBundle.getBundle ("i18n/ManagerBundle").getString("tabmod5");
        }
    }

    @Override
    public final Class getColumnClass (int column) {

        switch (column) {
            case 3: return Color.class;
            case 4: return ImageIcon.class;
            default: return String.class;
        }
    }

    public final Object getValueAt (int row, int column) {

        DeviceNode n = this.rows.elementAt (row);
        String delim = "";

        if (n.lastUpdate != null) {

            // E.g. an active node whose status prints as 2 gets the prefix "*2-". A node never
            // updated gets no prefix.
            delim = "*" + n.status;

            if (n.active) {
                delim += "-";
            }
        }

        if (column == 0) {
	    	return delim + n.toString();
	    }
        else if (column == 1) {

	        // Level 0 is treated like no update at all.
	        if (n.level == 0 || n.lastUpdate == null) {
	            return delim + "n/a";
	        }
	        else {
	    	    return delim + (new SimpleDateFormat ("d/MM/yy h:mm a")).format (n.lastUpdate);
	        }
        }
	    else if (column == 2) {
            return delim + n.host + ", " + n.port;
        }
	    else if (column == 3) {

			try {
            	if (
                    (UPSnmp.mainManager.current!=null) &&
                    (UPSnmp.mainManager.current.data == n)) {
                	// For the current row, level sets both the tint and the alpha, so it must lie
                	// from 0 to 100. While running, level 50 gives (180, 180, 255, 50), a blue
                	// tint. Otherwise the same level gives (128, 255, 128, 50), a green one.
                	if (ups.isRunning()) {
                		return new Color (255 - 150 * n.level / 100, 255 - 150 * n.level / 100, 255, n.level);
                	}
                	else {
                		return new Color (255 - 255 * n.level / 100, 255, 255 - 255 * n.level / 100, n.level);
                	}
				}

	            // Other rows are grey only at level 100 and white below it.
	            if (n.level == 100) {
	                return new Color (185, 185, 185, 100);
	            }
	            else {
	    	        return Color.white;
	            }
			}
	        catch (Exception e) {
				// Any exception in the tests above, e.g. when no main manager is set, falls back
				// to the green tint.
				return new Color (255 - 255 * n.level / 100, 255, 255 - 255 * n.level / 100, n.level);
	        }
        }
        else {
            // Column 4 and any higher index return the status icon.
            return n.statusIcon;
        }
    }

    public final DeviceNode getRow (int rowIndex) {

        return this.rows.elementAt (rowIndex);
    }
}
