/*
 * Renders each trace row as a text field: a state row shows its trace format and a transition row
 * its edge description. The focused cell gets a gray line border and others a 1-pixel empty
 * border. Selected rows use the list's selection colours, and unselected rows the list foreground
 * unless the row is in the trace's cycle. The instance is reused for every row, so each call sets
 * every property again.
 */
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

    /**
     * The cycle check reads simulator.myTrace's model, not this list's model, so the list must
     * show that model for the colours to match the rows.
     */
    public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        // Even rows hold a SystemState and odd rows a Transition, as in TraceModel. Any other
        // model here throws ClassCastException.
        final String text = TraceModel.isState(index) ? ((SystemState) value).traceFormat() : ((Transition) value).getEdgeDescription();
        this.setBorder(cellHasFocus ? this.grayBorder : this.emptyBorder);
        this.setText(text);
        Color foreground;
        if (isSelected) {
            this.setBackground(list.getSelectionBackground());
            foreground = list.getSelectionForeground();
        } else {
            this.setBackground(list.getBackground());
            // Unselected rows in the trace's cycle are drawn red. A selected row always
            // uses the selection colours.
            foreground = (this.simulator.myTrace.getModel().isInCycle(index) ? Color.red : list.getForeground());
        }
        this.setForeground(foreground);
        this.setEnabled(list.isEnabled());
        this.setFont(list.getFont());
        return this;
    }
}
