package com.talvitec.gui.simulator;

import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.SystemTransition;
import com.talvitec.model.system.Transition;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * List model over a transitions vector that displays each transition's edge description. It fires
 * no change events itself.
 */
public final class ChoiceModel extends AbstractListModel {
    private Vector transitions;

    public ChoiceModel(final Vector transitions) {
        this.transitions = transitions;
    }

    public final int getSize() {
        return this.transitions.size();
    }

    public final Object getElementAt(final int index) {
        return this.getTransition(index).getEdgeDescription();
    }

    public final Transition getTransition(final int index) {
        return (Transition)this.transitions.get(index);
    }

    /**
     * The state the choice at index leads to, or null when the engine did not give it.
     */
    public final SystemState getState(final int index) {
        return this.getTransition(index).getTarget();
    }

    /**
     * Matches by equal edge arrays, not by identity: a step of the trace is found among the
     * choices the engine sent again for its source state. The first match wins, and -1 means none.
     */
    public final int getIndexOf(final SystemTransition transition) {
        for (int i = 0; i < this.getSize(); i++) {
            if (Arrays.equals(transition.getEdges(), this.getTransition(i).getEdges())) {
                return i;
            }
        }
        return -1;
    }
}
