/*
 * Shows table cells holding an Image as a centered icon; one label is reused for every cell, so
 * each call resets both the background and the icon to leave nothing from the previous cell.
 */
package app.render;

import java.awt.Component;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders table cells whose value is an Image.
 */
public final class ImageCellRenderer
  extends JLabel
  implements TableCellRenderer {

  public ImageCellRenderer() {
    this.setOpaque(true);
    this.setHorizontalAlignment(CENTER);
  }

  public final Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
    if (isSelected) {
      this.setBackground(table.getSelectionBackground());
    }
    else {
      this.setBackground(table.getBackground());
    }
    // A null value clears the icon; any other value must be an Image, or the cast throws
    // ClassCastException.
    setIcon(value == null ? null : new ImageIcon((Image) value));
    return this;
  }

}
