package com.talvitec.gui.verifier;

/**
 * Runs on the event thread when a diagnostic trace starts to load: the progress bar then counts
 * its states.
 */
final class TraceLoadProgress implements Runnable {

    private Verification verification;

    private int length;

    TraceLoadProgress(Verification verification, int length) {
        this.verification = verification;
        this.length = length;
    }

    public final void run() {
        verification.note.setText(Verification.locale.getString("vd_loadingTrace"));
        verification.progress.setMaximum(length);
        verification.progress.setValue(0);
    }

}
