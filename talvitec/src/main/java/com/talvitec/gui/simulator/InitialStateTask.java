package com.talvitec.gui.simulator;

import com.talvitec.model.system.TalvitecSystem;

/**
 * Event queue task for resetting the simulation with initial state.
 */
final class InitialStateTask implements Runnable {

    /**
     * Simulator on which simulation is reset.
     */
    private Simulator simulator = null;
    
    /**
     * System with informations about initial state. 
     */
    private TalvitecSystem system = null;
    
    /**
     * Creates a task.
     * @param simulator simulator on which simulation is reset
     * @param system system with informations about initial state
     */
    InitialStateTask(Simulator simulator, TalvitecSystem system) {
        this.simulator = simulator;
        this.system = system;
    }

    /**
     * Resets the simulation.
     */
    public final void run() {
        // The initial state is asked of the engine when the task runs. Index 0 is then selected
        // so the view shows it.
        this.simulator.loadInitialState();
    }
    
}
