package com.talvitec.gui.simulator;

import com.talvitec.model.system.SystemState;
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
 * One text field is reused for every row. Each call must reset the border, text and colours, or
 * values from the previous row carry over.
 */
final class TraceCellRenderer extends JTextField implements ListCellRenderer {
    private final Border grayBorder;
    private final Border emptyBorder;
    private Simulator simulator;

    TraceCellRenderer(final Simulator simulator) {
        super();
        this.grayBorder = LineBorder.createGrayLineBorder();
        this.emptyBorder = new EmptyBorder(1, 1, 1, 1);
        this.simulator = simulator;
    }

    public final Component getListCellRendererComponent(final JList list, final Object o, final int n, final boolean b, final boolean b2) {
        // Even rows hold a SystemState and odd rows a Transition, as in TraceModel. Any other
        // model here throws ClassCastException.
        final String s = TraceModel.isState(n) ? ((SystemState) o).traceFormat() : ((Transition) o).getEdgeDescription();
        this.setBorder(b2 ? this.grayBorder : this.emptyBorder);
        this.setText(s);
        TraceCellRenderer traceCellRenderer;
        Color foreground;
        if (b) {
            this.setBackground(list.getSelectionBackground());
            traceCellRenderer = this;
            foreground = list.getSelectionForeground();
        } else {
            this.setBackground(list.getBackground());
            traceCellRenderer = this;
            // Unselected rows that the trace counts as future are drawn red. A selected row always
            // uses the selection colours.
            foreground = (this.simulator.myTrace.getModel().isInCycle(n) ? Color.red : list.getForeground());
        }
        traceCellRenderer.setForeground(foreground);
        this.setEnabled(list.isEnabled());
        this.setFont(list.getFont());
        return this;
    }
}
