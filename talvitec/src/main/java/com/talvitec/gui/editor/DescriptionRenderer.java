/*
 * Shows a problem's description text in a table cell, in dark green for warnings and black
 * otherwise.
 */
package com.talvitec.gui.editor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Render the description field in the Problem table.
 */
class DescriptionRenderer extends DefaultTableCellRenderer {

  public Component getTableCellRendererComponent(JTable table,
      Object value,
      boolean isSelected,
      boolean hasFocus,
      int row,
      int column) {
    // The cell value must be a ProblemModelElement, or the cast throws.
    ProblemModelElement problem = (ProblemModelElement) value;
    String s = problem.getDescription();
    // Passing the string rather than the problem makes the base renderer display the description
    // text.
    JComponent component =
      (JComponent) super.getTableCellRendererComponent(table, s, isSelected, hasFocus, row, column);
    // colour text in the Description column
    Color color = problem.isWarning() ? Color.GREEN.darker() : Color.BLACK;
    component.setForeground(color);
    return component;
  }
}
