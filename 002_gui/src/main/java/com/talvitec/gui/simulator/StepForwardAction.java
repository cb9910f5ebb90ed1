package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class StepForwardAction extends AbstractAction {
    private Simulator simulator;

    StepForwardAction(final Simulator simulator) {
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        // While a caller is set, this button returns to it instead of stepping forward through the
        // trace.
        if (this.simulator.caller == null) {
            this.simulator.stepForward();
        } else {
            this.simulator.returnToCaller();
        }
    }
}
