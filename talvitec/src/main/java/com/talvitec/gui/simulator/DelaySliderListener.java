package com.talvitec.gui.simulator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Passes changes of the simulator's delay setting on to its caller.
 */
final class DelaySliderListener implements ChangeListener {
	
	/**
	 * simulator
	 */
	private Simulator simulator = null;
	
	/**
	 * Create a listener with simulator
	 * @param simulator simulator whose delay setting is watched
	 */
	DelaySliderListener(Simulator simulator) {
		this.simulator = simulator;
	}

    /**
     * Apply the changed delay
     * @param e ChangeEvent
     */
	public final void stateChanged(ChangeEvent e) {
		// While the trace panel's caller is null, slider changes are ignored. The delay value is
		// read from it at event time.
		if (this.simulator.myTrace.caller != null) {
			this.simulator.myTrace.caller.setDelay(simulator.myTrace.getDelay());
		}
	}

}
