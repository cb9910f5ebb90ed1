package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class StopSimulationAction extends AbstractAction {
    private Simulator simulator;

    StopSimulationAction(final Simulator simulator) {
        super();
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent event) {
        // Delegates to access$100. The event is ignored.
        Simulator.access$100(this.simulator);
    }
}
