package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AutoRunListener implements ActionListener {
    private Simulator simulator;

    AutoRunListener(final Simulator simulator) {
        this.simulator = simulator;
    }

    /**
     * Starts a replay through the simulator's replay action, which also sets which actions are
     * enabled while it runs.
     */
    public final void actionPerformed(final ActionEvent event) {
        this.simulator.getActionMap().get("replay").actionPerformed(event);
    }
}
