package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Delegates to Simulator.reset. The action event itself is ignored.
 */
final class ResetAction extends AbstractAction {
    private Simulator simulator;

    ResetAction(final Simulator simulator) {
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        this.simulator.reset();
    }
}
