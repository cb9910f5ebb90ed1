/*
 * Calls Simulator.traceSelectionChanged for every selection event on the trace list, including
 * events fired while the selection is still adjusting.
 */
package com.talvitec.gui.simulator;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class TraceSelectionListener implements ListSelectionListener {
    private Simulator simulator;

    TraceSelectionListener(final Simulator simulator) {
        this.simulator = simulator;
    }

    public final void valueChanged(final ListSelectionEvent listSelectionEvent) {
        this.simulator.traceSelectionChanged();
    }
}
