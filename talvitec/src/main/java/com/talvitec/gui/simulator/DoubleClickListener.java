/*
 * Turns a double click into the simulator's "step" action, run with a null event, only while that
 * action is enabled.
 */
package com.talvitec.gui.simulator;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DoubleClickListener extends MouseAdapter {
    private Simulator simulator;

    DoubleClickListener(final Simulator simulator) {
        super();
        this.simulator = simulator;
    }

    @Override
    public final void mouseClicked(final MouseEvent mouseEvent) {
        // A triple click has count 3 and does nothing, and the action map must hold "step".
        if (mouseEvent.getClickCount() == 2 && this.simulator.getActionMap().get("step").isEnabled()) {
            this.simulator.getActionMap().get("step").actionPerformed(null);
        }
    }
}
