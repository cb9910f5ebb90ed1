package com.talvitec.gui.simulator;

import com.talvitec.gui.Main;
import com.talvitec.model.system.SystemState;

import java.util.Vector;

/**
 * Swing event queue task for updating the current transitions
 * after new transitions from the transition computation thread.
 */
final class StateUpdateTask implements Runnable {
    
    /**
     * Transition computation thread containing the state to compute transitions.
     */
    private TransitionComputeThread owner = null;
    
    /**
     * State which is expected by thread who start this task.
     */
    private SystemState expectedState = null;
    
    /**
     * Vector of new transitions computed in owner's thread.
     */
    private Vector newTransitions = null;

    /**
     * Creates an task.
     * @param caller transition computaion thread which calls the constructor
     * @param expectedState state which is expected by thread who start this task
     * @param newTransitions vector of new transitions computed in owner's thread
     */
    StateUpdateTask(TransitionComputeThread caller, 
            SystemState expectedState, Vector newTransitions) {
        owner = caller;
        this.expectedState = expectedState;
        this.newTransitions = newTransitions;        
    }
    
    /**
     * Updates current state's transitions after new transitions from the 
     * transition computation thread.
     */
    public final void run() {
        // Compared by identity, so results computed for a state the simulator has since left are
        // dropped. In that case the controls are not re-enabled.
        if (owner.simulator.currentState == expectedState) {
            owner.simulator.setEnabledAll(true);
            // Null means the transitions could not be computed. The controls are re-enabled and
            // the current transitions stay as they were.
            if (newTransitions == null) {
                Main.infoError.show(owner.cannotEvaluateMessage);
                return;
            }
            // The transitions must be set before the refresh that displays them.
            owner.simulator.setChoices(newTransitions);
            owner.simulator.syncChoiceSelection();
        } 
    }
    
}
