package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class GoToStartAction extends AbstractAction {
    private Simulator simulator;

    GoToStartAction(final Simulator simulator) {
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        // An empty trace has no row 0, so the jump is skipped instead of calling setIndex.
        if (this.simulator.myTrace.getModel().getSize() > 0) {
            this.simulator.myTrace.setIndex(0);
        }
    }
}
