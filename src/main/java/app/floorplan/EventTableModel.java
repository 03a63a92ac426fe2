/*
 * Table model for EventPanel that reads every cell from the panel's current rows array, shows
 * column 0 as one of the two static icons, and refuses all edits.
 */
package app.floorplan;

import java.awt.Image;

import javax.swing.table.DefaultTableModel;

final class EventTableModel extends DefaultTableModel {

  private EventPanel owner;

  EventTableModel(EventPanel panel, Object rows[][], Object columns[]) {
    super(rows, columns);
    this.owner = panel;
  }

  @Override
  public final Object getValueAt(int i, int j) {
    // A "+" in column 0 returns addIcon; any other value there returns removeIcon.
    String s = (String) owner.rows[i][j];
    if (j == 0)
      if (s.equals("+"))
        return EventPanel.addIcon;
      else
        return EventPanel.removeIcon;

    return s;
  }

  @Override
  public final Class<?> getColumnClass(int column) {
    if (column == 0)
      return Image.class;

    return String.class;
  }

  @Override
  public final boolean isCellEditable(int i, int j) {
    return false;
  }

}
