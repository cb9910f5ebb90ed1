package com.talvitec.gui.simulator;

import com.talvitec.gui.Main;

/**
 * Swing event queue task for errors occurred in transition computation thread.
 */
final class ErrorReportTask implements Runnable {

    /**
     * Exception which cause task start.
     */
    private Exception error = null;
    
    /**
     * Creates a task.
     * @param caller transition computaion thread which calls the constructor
     * @param e exception which cause task start
     */
    ErrorReportTask(TransitionComputeThread caller, Exception e) {
        // The caller argument is not kept.
        this.error = e;
    }

    /**
     * Reports the error to users.
     */
    public final void run() {
        // The stack trace goes to standard error and the message goes to the user.
        this.error.printStackTrace();
        Main.infoError.show(this.error.getMessage());
    }
    
}
