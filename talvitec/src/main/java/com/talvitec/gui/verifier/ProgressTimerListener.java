/*
 * Timer callback that copies Verification.current, set by the engine through setCurrent, into the
 * progress bar; the one-second timer runs it between setLength and setTrace.
 */
package com.talvitec.gui.verifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProgressTimerListener implements ActionListener {

    private Verification verification;

    ProgressTimerListener(Verification verification) {
        this.verification = verification;
    }

    public final void actionPerformed(ActionEvent e) {
        verification.progress.setValue(verification.current);
    }

}
