package com.talvitec.gui.editor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

final class StatusCellRenderer extends DefaultTableCellRenderer {

  @Override
  public final Component getTableCellRendererComponent(
    JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    // Cell values must be EditorItem. The item's display value is rendered, in dark green when
    // valid and black otherwise.
    EditorItem item = (EditorItem)value;
    JComponent component = (JComponent)super.getTableCellRendererComponent(table, item.getDisplayValue(), isSelected, hasFocus, row, column);
    component.setForeground(item.isValid() ? Color.GREEN.darker() : Color.BLACK);
    return component;
  }
}
