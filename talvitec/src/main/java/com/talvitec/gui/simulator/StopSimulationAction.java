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
        // Stops a random run or a replay, whichever the trace panel runs. The event is ignored.
        if (this.simulator.myTrace.random) {
            this.simulator.myTrace.stopRandom();
        } else {
            this.simulator.myTrace.stopReplay();
        }
    }
}
