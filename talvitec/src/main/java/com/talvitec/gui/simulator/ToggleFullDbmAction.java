/*
 * Flips whether the state panel shows the full DBM and has it show the state again, so the change
 * appears at once.
 */
package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ToggleFullDbmAction extends AbstractAction {
    private Simulator simulator;

    ToggleFullDbmAction(final Simulator simulator) {
        super();
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent event) {
        this.simulator.statePanel.showFullDBM = !this.simulator.statePanel.showFullDBM;
        this.simulator.statePanel.showState();
    }
}
