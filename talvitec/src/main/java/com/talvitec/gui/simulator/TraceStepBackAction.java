package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class TraceStepBackAction extends AbstractAction {
    private Simulator simulator;

    TraceStepBackAction(final Simulator simulator) {
        super();
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent event) {
        int index;
        // A negative position (no selection) jumps to the trace's end index. Position 0 stays
        // put, and any other position steps back by one.
        if ((index = this.simulator.myTrace.getIndex()) < 0) {
            this.simulator.myTrace.setIndex(this.simulator.myTrace.getModel().getLast());
        } else if (index > 0) {
            this.simulator.myTrace.setIndex(index - 1);
        }
    }
}
