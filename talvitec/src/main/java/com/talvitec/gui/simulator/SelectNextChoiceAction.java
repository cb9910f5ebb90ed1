/*
 * Moves the choice selection one down, staying put on the last choice. With nothing selected and
 * at least one choice, the first choice is selected.
 */
package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SelectNextChoiceAction extends AbstractAction {
    private Simulator simulator;

    SelectNextChoiceAction(final Simulator simulator) {
        super();
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent event) {
        int selectedIndex;
        if ((selectedIndex = this.simulator.choiceList.getSelectedIndex()) >= 0 && selectedIndex < this.simulator.choices.getSize() - 1) {
            this.simulator.choiceList.setSelectedIndex(selectedIndex + 1);
        }
        // Tests the index read before the first step, so a step just made never triggers this.
        if (this.simulator.choices.getSize() > 0 && (selectedIndex == -1 || selectedIndex > this.simulator.choices.getSize())) {
            this.simulator.choiceList.setSelectedIndex(0);
        }
    }
}
