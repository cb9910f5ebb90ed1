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
        // Delegates to access$000. The event is ignored.
        Simulator.access$000(this.simulator);
    }
}
