/*
 * Marks the log view's column widths stale on every notification, ignoring both arguments; it does
 * not repaint.
 */
package com.talvitec.gui.simulator;

import java.util.Observable;
import java.util.Observer;

final class ResetFlagObserver implements Observer {
    private JMSCLog log;

    ResetFlagObserver(final JMSCLog log) {
        this.log = log;
    }

    public final void update(final Observable observable, final Object argument) {
        this.log.jmlv.widthsCalculated = false;
    }
}
