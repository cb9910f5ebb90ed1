package com.talvitec.gui.simulator;

import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.Transition;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * List model over a transitions vector that displays each transition's edge description. It fires
 * no change events itself.
 */
public final class ChoiceListModel extends AbstractListModel {
    private Vector transitions;

    public ChoiceListModel(final Vector transitions) {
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
     * Matches by equal edge arrays and equal target states, not by identity. A null target matches
     * only a null target. The first match wins, and -1 means none.
     */
    public final int indexOfTransition(final Transition transition) {
        SystemEdge[] edges = transition.getEdges();
        SystemState target = transition.getTarget();
        for (int i = 0; i < this.getSize(); i++) {
            Transition candidate;
            SystemEdge[] candidateEdges = (candidate = this.getTransition(i)).getEdges();
            SystemState candidateTarget = candidate.getTarget();
            if (Arrays.equals(edges, candidateEdges) && (target == candidateTarget || target != null && candidateTarget != null && target.equals(candidateTarget))) {
                return i;
            }
        }
        return -1;
    }
}
