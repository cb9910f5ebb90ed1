package com.talvitec.gui.editor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Render one cell in the Position column of the Problem table.
 */
class PositionRenderer extends DefaultTableCellRenderer {

  public Component getTableCellRendererComponent(JTable table,
      Object value, 
      boolean isSelected, 
      boolean hasFocus, 
      int row, 
      int column) {
    // get position description
    ProblemModelElement problem = (ProblemModelElement) value;
    String s = problem.getPosition();
    JComponent component = (JComponent) super.getTableCellRendererComponent(table, s, isSelected, hasFocus, row, column);
    // colour the text in the Position column.
    Color color = problem.isWarning() ? Color.GREEN.darker() : Color.BLACK;
    // Applied after the super call so it overrides the default colour, selected rows included.
    // Warnings are dark green, errors black.
    component.setForeground(color);
    return component;
  }
}
