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
    // Cell values must be ProblemModelElement. The item's position is rendered, in dark green for
    // a warning and black otherwise.
    ProblemModelElement item = (ProblemModelElement)value;
    JComponent component = (JComponent)super.getTableCellRendererComponent(table, item.getPosition(), isSelected, hasFocus, row, column);
    component.setForeground(item.isWarning() ? Color.GREEN.darker() : Color.BLACK);
    return component;
  }
}
