/*
 * Renders each table cell with a new IndicatorLabel built from the cell value cast to String, so
 * no component is reused between cells; a non-String value throws ClassCastException.
 */
package app.floorplan;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public final class TextCellRenderer
  implements TableCellRenderer {
  
  public final Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int column) {
    return new IndicatorLabel((String) value);
  }
  
}
