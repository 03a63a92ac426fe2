/*
 * Renders each JList entry with one reused label that is centered and opaque. The entry supplies
 * the label's text and icon, and the label's colors follow the list's selection state.
 */
package app.floorplan;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public final class IconListCellRenderer
  extends JLabel
  implements ListCellRenderer {
  
  public IconListCellRenderer() {
    // Opaque is needed so the label actually paints the per-cell background colors set below.
    this.setOpaque(true);
    this.setHorizontalAlignment(CENTER);
    this.setVerticalAlignment(CENTER);
  }
  
  public final Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
    if (isSelected) {
      this.setBackground(list.getSelectionBackground());
      this.setForeground(list.getSelectionForeground());
    }
    else {
      this.setBackground(list.getBackground());
      this.setForeground(list.getForeground());
    }
    
    // Each list value must be an Object[] with the text at index 0 and an ImageIcon at index 1;
    // any other shape throws ClassCastException.
    Object obj[] = (Object[]) value;
    String text = (String)obj[0];
    ImageIcon icon = (ImageIcon) obj[1];
    
    setIcon(icon);
    setText(text);
    setFont(list.getFont());
    
    return this;
  }
  
}
