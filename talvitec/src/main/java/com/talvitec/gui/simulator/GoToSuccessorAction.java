/*
 * Takes a step with the simulator's current transition. Nothing happens without one or when it has
 * no edges, and a transition with no target state shows a notice dialog instead of stepping.
 */
package com.talvitec.gui.simulator;

import com.talvitec.gui.Main;
import com.talvitec.model.system.Transition;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

final class GoToSuccessorAction extends AbstractAction {
    private Simulator simulator;

    GoToSuccessorAction(final Simulator simulator) {
        super();
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent event) {
        Transition transition;
        if ((transition = (Transition) this.simulator.getTransition()) != null && transition.getEdges().length > 0) {
            if (transition.getTarget() == null) {
                Main.showMessageDialog(this.simulator.inspector, "badSuccessorNotice", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            this.simulator.takeStep();
        }
    }
}
