package com.talvitec.gui.simulator;

import com.talvitec.model.system.TalvitecSystem;

import java.util.Observable;
import java.util.Observer;

final class SystemObserver implements Observer {
    private Simulator simulator;

    SystemObserver(final Simulator simulator) {
        this.simulator = simulator;
    }

    /**
     * The notification argument must be an TalvitecSystem or null. Anything else throws
     * ClassCastException.
     */
    public final void update(final Observable observable, final Object o) {
        this.simulator.setSystem((TalvitecSystem) o);
    }
}
