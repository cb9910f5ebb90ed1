package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class StepBackAction extends AbstractAction {
    private Simulator simulator;

    StepBackAction(final Simulator simulator) {
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        // While a caller is set, this button returns to it instead of stepping back through the
        // trace.
        if (this.simulator.caller == null) {
            this.simulator.stepBack();
        } else {
            this.simulator.returnToCaller();
        }
    }
}
