package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Delegates to the simulator's first action, which its Reset button runs: the first trace row
 * is selected.
 */
final class ResetAction extends AbstractAction {
    private Simulator simulator;

    ResetAction(final Simulator simulator) {
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        this.simulator.getActionMap().get("first").actionPerformed(actionEvent);
    }
}
