package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class StepForwardAction extends AbstractAction {
    private Simulator simulator;

    StepForwardAction(final Simulator simulator) {
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        // While the trace panel's timer (caller) runs a replay or a random run, this button
        // ends the run instead of stepping forward through the trace.
        if (this.simulator.myTrace.caller == null) {
            this.simulator.getActionMap().get("next").actionPerformed(actionEvent);
        } else if (this.simulator.myTrace.random) {
            this.simulator.myTrace.stopRandom();
        } else {
            this.simulator.myTrace.stopReplay();
        }
    }
}
