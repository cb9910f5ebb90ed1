/*
 * Background thread that computes the current state's transitions with the engine and hands the
 * result to the event thread. requestEvaluation sets a pending flag and wakes the loop, which
 * clears the flag and reads currentState under this object's lock. It then calls the engine while
 * holding the engine's lock and posts a StateUpdateTask, or an ErrorReportTask on any exception.
 * The thread starts in its constructor and returns when interrupted while waiting.
 */
package com.talvitec.gui.simulator;

import com.talvitec.engine.Engine;
import com.talvitec.model.system.SystemState;

import java.awt.EventQueue;
import java.util.ResourceBundle;
import java.util.Vector;

final class TransitionComputeThread extends Thread {
    /**
     * Requests made before the loop wakes merge into one evaluation of the latest state.
     */
    private boolean updatePending = false;
    final String cannotEvaluateMessage = ResourceBundle.getBundle("locale.Simulator").getString("s_updateThread_cannotEvaluateMessage");
    final Simulator simulator;

    public TransitionComputeThread(final Simulator simulator) {
        super();
        this.simulator = simulator;
        start();
    }

    @Override
    public final void run() {
        while (true) {
            try {
                SystemState state;
                synchronized (this) {
                    while (!this.updatePending) {
                        wait();
                    }
                    this.updatePending = false;
                    state = this.simulator.currentState;
                }
                Engine engine;
                synchronized (engine = this.simulator.inspector.getEngine()) {
                    try {
                        Vector transitions = engine.getTransitions(this.simulator.system.get(), state);
                        EventQueue.invokeLater(new StateUpdateTask(this, state, transitions));
                    } catch (final Exception e) {
                        EventQueue.invokeLater(new ErrorReportTask(this, e));
                    }
                }
            } catch (final InterruptedException e) {
                return;
            }
        }
    }

    public final synchronized void requestEvaluation() {
        this.updatePending = true;
        notify();
    }
}
