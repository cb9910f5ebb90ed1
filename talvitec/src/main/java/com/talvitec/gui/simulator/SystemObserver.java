package com.talvitec.gui.simulator;

import java.util.Observable;
import java.util.Observer;

final class SystemObserver implements Observer {
    private Simulator simulator;

    SystemObserver(final Simulator simulator) {
        this.simulator = simulator;
    }

    /**
     * The notification argument is the previous system, so the simulator reads the new one itself.
     */
    public final void update(final Observable observable, final Object argument) {
        this.simulator.systemChanged();
    }
}
