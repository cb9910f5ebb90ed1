package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RunSimulationListener implements ActionListener {
    private Simulator simulator;

    private RunSimulationListener(final Simulator simulator, final byte unused) {
        this.simulator = simulator;
    }

    /**
     * Calls access$2500 with true, then updateActions, so the enabled actions follow the new
     * state.
     */
    public final void actionPerformed(final ActionEvent event) {
        Simulator.access$2500(this.simulator, true);
        this.simulator.updateActions();
    }

    RunSimulationListener(final Simulator simulator) {
        this(simulator, (byte) 0);
    }
}
