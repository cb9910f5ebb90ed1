/*
 * Selects the last trace row through the trace panel's setIndex. The size check skips an empty
 * trace, where size - 1 would be -1.
 */
package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class GoToEndAction extends AbstractAction {
    private Simulator simulator;

    GoToEndAction(final Simulator simulator) {
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        if (this.simulator.myTrace.getModel().getSize() > 0) {
            this.simulator.myTrace.setIndex(this.simulator.myTrace.getModel().getSize() - 1);
        }
    }
}
