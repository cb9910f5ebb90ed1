package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ClearTraceAction extends AbstractAction {
    private Simulator simulator;

    ClearTraceAction(final Simulator simulator) {
        super();
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent event) {
        // Clears the trace and starts again from the initial state. The event is ignored.
        this.simulator.systemChanged();
    }
}
