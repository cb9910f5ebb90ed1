/*
 * Forwards every selection event on the choice list to Simulator.choiceSelectionChanged, including
 * events fired while the selection is still adjusting.
 */
package com.talvitec.gui.simulator;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class ChoiceSelectionListener implements ListSelectionListener {
    private Simulator simulator;

    ChoiceSelectionListener(final Simulator simulator) {
        this.simulator = simulator;
    }

    public final void valueChanged(final ListSelectionEvent listSelectionEvent) {
        this.simulator.choiceSelectionChanged();
    }
}
