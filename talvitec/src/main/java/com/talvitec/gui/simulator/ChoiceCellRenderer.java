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

/**
 * One text field is reused for every row. Each call resets the border, text and colours so values
 * from the previous row do not carry over.
 */
final class ChoiceCellRenderer extends JTextField implements ListCellRenderer {
    private final Border grayBorder;
    private final Border emptyBorder;
    private Simulator simulator;

    ChoiceCellRenderer(final Simulator simulator) {
        super();
        this.grayBorder = LineBorder.createGrayLineBorder();
        this.emptyBorder = new EmptyBorder(1, 1, 1, 1);
        this.simulator = simulator;
    }

    public final Component getListCellRendererComponent(final JList list, final Object o, final int n, final boolean b, final boolean b2) {
        // The row text is whatever the choice's toString returns.
        final String string = o.toString();
        this.setBorder(b2 ? this.grayBorder : this.emptyBorder);
        this.setText(string);
        ChoiceCellRenderer choiceCellRenderer;
        Color foreground;
        if (b) {
            this.setBackground(list.getSelectionBackground());
            choiceCellRenderer = this;
            foreground = list.getSelectionForeground();
        } else {
            // Row n is looked up in simulator.choices, so the list must be backed by that model.
            // Choices with no target state are drawn gray.
            final Transition transition = this.simulator.choices.getTransition(n);
            this.setBackground(list.getBackground());
            choiceCellRenderer = this;
            foreground = (transition.getTarget() == null ? Color.gray : list.getForeground());
        }
        choiceCellRenderer.setForeground(foreground);
        this.setEnabled(list.isEnabled());
        this.setFont(list.getFont());
        return this;
    }
}
