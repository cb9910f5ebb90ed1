/*
 * Moves the choice selection one up, staying put on the first choice. With nothing selected and at
 * least one choice, the last choice is selected.
 */
package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SelectPreviousChoiceAction extends AbstractAction {
    private Simulator simulator;

    SelectPreviousChoiceAction(final Simulator simulator) {
        super();
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent event) {
        int selectedIndex;
        if ((selectedIndex = this.simulator.choiceList.getSelectedIndex()) > 0 && selectedIndex < this.simulator.choices.getSize()) {
            this.simulator.choiceList.setSelectedIndex(selectedIndex - 1);
        }
        // Uses the index read before the step above, so a step just made does not fall through to
        // here.
        if (this.simulator.choices.getSize() > 0 && (selectedIndex == -1 || selectedIndex > this.simulator.choices.getSize())) {
            this.simulator.choiceList.setSelectedIndex(this.simulator.choices.getSize() - 1);
        }
    }
}
