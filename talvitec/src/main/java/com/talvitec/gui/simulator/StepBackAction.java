package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class StepBackAction extends AbstractAction {
    private Simulator simulator;

    StepBackAction(final Simulator simulator) {
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        // While the trace panel's timer (caller) runs a replay or a random run, this button
        // ends the run instead of stepping back through the trace.
        if (this.simulator.myTrace.caller == null) {
            this.simulator.getActionMap().get("prev").actionPerformed(actionEvent);
        } else if (this.simulator.myTrace.random) {
            this.simulator.myTrace.stopRandom();
        } else {
            this.simulator.myTrace.stopReplay();
        }
    }
}
