package com.talvitec.gui.editor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders ProblemModelElement cells by their description, so every cell value must be a
 * ProblemModelElement.
 */
final class ColoredTableCellRenderer extends DefaultTableCellRenderer {
	@Override
	public final Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
		ProblemModelElement item = (ProblemModelElement)value;
		JComponent component = (JComponent)super.getTableCellRendererComponent(table, item.getDescription(), isSelected, hasFocus, row, column);
		// Set on every call because one renderer component paints all cells. Warnings are dark green
		// and all others black.
		component.setForeground(item.isWarning() ? Color.GREEN.darker() : Color.BLACK);
		return component;
	}
}
