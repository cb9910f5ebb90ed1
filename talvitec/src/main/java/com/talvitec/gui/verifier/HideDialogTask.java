/*
 * Hides the verification progress dialog; Verification.run queues it on the event thread once its
 * query loop ends.
 */
package com.talvitec.gui.verifier;

final class HideDialogTask implements Runnable {

    private Verification verification;

    HideDialogTask(Verification verification) {
        this.verification = verification;
    }

    public final void run() {
        verification.hideDialog();
    }

}
