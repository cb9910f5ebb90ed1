package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that moves the selection to the next step of the trace.
 */
final class NextStepAction extends AbstractAction {
	
	private Simulator simulator;
	
	NextStepAction(Simulator simulator) {
		super();
		this.simulator = simulator;
	}
	
	public final void actionPerformed(ActionEvent e) {
		int cur = this.simulator.myTrace.getIndex();

		// With nothing selected, the action selects the first step.
		if (cur < 0) {
			this.simulator.myTrace.setIndex(0);
			return;
		}

		// At the last index, the selection stays put.
		if (!simulator.myTrace.getModel().isLast(cur)) {
			simulator.myTrace.setIndex(cur + 1);
		}
	}
}
