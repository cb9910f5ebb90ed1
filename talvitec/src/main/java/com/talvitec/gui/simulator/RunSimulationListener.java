package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RunSimulationListener implements ActionListener {
    private Simulator simulator;

    RunSimulationListener(final Simulator simulator) {
        this.simulator = simulator;
    }

    /**
     * Starts a random run through the simulator's random action, which also sets which actions
     * are enabled while it runs.
     */
    public final void actionPerformed(final ActionEvent event) {
        this.simulator.getActionMap().get("random").actionPerformed(event);
    }
}
