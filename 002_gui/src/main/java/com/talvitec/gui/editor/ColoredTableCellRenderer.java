package com.talvitec.gui.editor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders EditorItem cells by their wrapped value, so every cell value must be an EditorItem.
 */
final class ColoredTableCellRenderer extends DefaultTableCellRenderer {
	@Override
	public final Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
		EditorItem item;
		JComponent component = (JComponent)super.getTableCellRendererComponent(table, (item = (EditorItem)value).getValue(), isSelected, hasFocus, row, column);
		// Set on every call because one renderer component paints all cells. Highlighted items are
		// dark green and all others black.
		component.setForeground(item.isHighlighted() ? Color.GREEN.darker() : Color.BLACK);
		return component;
	}
}
