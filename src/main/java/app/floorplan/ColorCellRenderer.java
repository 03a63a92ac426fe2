/*
 * Renders each table cell as a new PercentBarLabel built from the cell value cast to Color; a
 * non-Color value throws ClassCastException.
 */
package app.floorplan;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public final class ColorCellRenderer implements TableCellRenderer {
  public final Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
    return new PercentBarLabel((Color) value);
  }
}
