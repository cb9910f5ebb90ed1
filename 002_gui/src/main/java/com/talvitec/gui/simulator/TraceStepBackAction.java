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
        // A negative position from access$1000 jumps to the trace's end index. Position 0 stays
        // put, and any other position steps back by one.
        if ((index = Simulator.access$1000(this.simulator)) < 0) {
            Simulator.access$1200(this.simulator, this.simulator.trace.getEndIndex());
        } else if (index > 0) {
            Simulator.access$1200(this.simulator, index - 1);
        }
    }
}
