/*
 * Renders each row of the simulator's choice list as a text field. The text is the value's
 * toString. The focused cell gets a gray line border and other cells a 1-pixel empty border.
 * Selected rows take the list's selection colours, and unselected rows are coloured from the
 * transition at the same index. The one instance is reused for every row, so each call sets
 * border, text, colours, enabled state and font again.
 */
package com.talvitec.gui.simulator;

import com.talvitec.model.system.Transition;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

final class ChoiceCellRenderer extends JTextField implements ListCellRenderer {
    private final Border grayBorder;
    private final Border emptyBorder;
    private Simulator simulator;

    ChoiceCellRenderer(final Simulator simulator) {
        super();
        this.grayBorder = LineBorder.createGrayLineBorder();
        // One pixel on each side, the same width as the gray line border, so text does not shift
        // when focus moves.
        this.emptyBorder = new EmptyBorder(1, 1, 1, 1);
        this.simulator = simulator;
    }

    public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        // value must not be null, or this throws NullPointerException.
        final String text = value.toString();
        this.setBorder(cellHasFocus ? this.grayBorder : this.emptyBorder);
        this.setText(text);
        Color foreground;
        if (isSelected) {
            this.setBackground(list.getSelectionBackground());
            foreground = list.getSelectionForeground();
        } else {
            // Row index is looked up in simulator.choices, so the list must be backed by that model.
            // Choices with no target state are drawn gray.
            final Transition transition = this.simulator.choices.getTransition(index);
            this.setBackground(list.getBackground());
            foreground = (transition.getTarget() == null ? Color.gray : list.getForeground());
        }
        this.setForeground(foreground);
        this.setEnabled(list.isEnabled());
        this.setFont(list.getFont());
        return this;
    }
}
