package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AutoRunListener implements ActionListener {
    private Simulator simulator;

    private AutoRunListener(final Simulator simulator, final byte unused) {
        this.simulator = simulator;
    }

    /**
     * Calls access$2700 with true, then updateActions, so the enabled actions follow the new
     * state.
     */
    public final void actionPerformed(final ActionEvent event) {
        Simulator.access$2700(this.simulator, true);
        this.simulator.updateActions();
    }

    AutoRunListener(final Simulator simulator) {
        this(simulator, (byte) 0);
    }
}
