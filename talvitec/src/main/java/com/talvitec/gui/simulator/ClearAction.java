package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Delegates to Simulator.systemChanged, which clears the trace and starts again from the initial
 * state. The action event itself is ignored.
 */
final class ClearAction extends AbstractAction {
    private Simulator simulator;

    ClearAction(final Simulator simulator) {
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        this.simulator.systemChanged();
    }
}
