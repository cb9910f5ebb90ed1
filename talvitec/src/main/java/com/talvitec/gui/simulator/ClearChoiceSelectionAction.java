/*
 * Toggles the choice list's selection: a selection is cleared, and with none the list's lead index
 * is selected again if it lies within the current choices. With no choices nothing happens.
 */
package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ClearChoiceSelectionAction extends AbstractAction {
    private Simulator simulator;

    ClearChoiceSelectionAction(final Simulator simulator) {
        super();
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent event) {
        if (this.simulator.choices.getSize() > 0) {
            int selectedIndex;
            if ((selectedIndex = this.simulator.choiceList.getSelectedIndex()) == -1) {
                int leadIndex;
                // The range check keeps a lead index past the last choice from being selected.
                if ((leadIndex = this.simulator.choiceList.getLeadSelectionIndex()) >= 0 && leadIndex < this.simulator.choices.getSize()) {
                    this.simulator.choiceList.setSelectedIndex(leadIndex);
                    return;
                }
            } else {
                this.simulator.choiceList.clearSelection();
            }
        }
    }
}
