package com.talvitec.gui.verifier;

import java.util.Vector;

/**
 * Runs on the event thread when a diagnostic trace has loaded: it replaces the simulator's trace
 * if the simulator agrees.
 */
final class TraceLoadConfirm implements Runnable {

    private Verification verification;

    /** The trace: its tail followed by its cycle. */
    private Vector path;

    /** The length of the cycle, i.e. of the last part of the path. */
    private int loop;

    TraceLoadConfirm(Verification verification, Vector path, int loop) {
        this.verification = verification;
        this.path = path;
        this.loop = loop;
    }

    public final void run() {
        if (verification.simulator.canStoreTrace()) {
            int tail = path.size() - loop;
            verification.simulator.setTrace(new Vector(path.subList(0, tail)),
                    new Vector(path.subList(tail, path.size())));
        }
    }

}
