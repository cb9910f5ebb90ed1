package com.talvitec.gui.simulator;

/**
 * Swing event queue task for starting a new simulation.
 */
final class SimulatorStartTask implements Runnable {
    
    /**
     * Simulator to receive new trace.
     */
    private Simulator simulator = null;
    
    /**
     * Creates a task.
     * @param simulator simulator to receive new trace
     */
    SimulatorStartTask(Simulator simulator) {
        this.simulator = simulator;
    }

    /**
     * Starts a new simulation.
     */
    public final void run() {
        // The old trace is cleared before the new one is started.
        this.simulator.systemChanged();
    }

}
