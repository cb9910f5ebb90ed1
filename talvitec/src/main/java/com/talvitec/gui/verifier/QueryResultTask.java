/*
 * Event-thread task that reports one engine query result: it posts a localized status message
 * chosen by the result character and stores the matching status on the query. Verification.run
 * queues one after each engine.query call, behind that query's QueryStartTask, so the status list
 * shows the query line before its outcome.
 */
package com.talvitec.gui.verifier;

final class QueryResultTask implements Runnable {

    private Query query;

    private char result;

    private Verification verification;

    QueryResultTask(Verification verification, Query query, char result) {
        this.verification = verification;
        this.query = query;
        this.result = result;
    }

    public final void run() {
        // Create status message
        int status = Property.UNCHECKED;
        switch (result) {
        // 'E' posts the abort message but leaves the status at UNCHECKED; an unrecognised
        // character falls to default, posting nothing and also leaving UNCHECKED.
        case 'E':
            verification.verifier
                    .addStatusMessage(Verification.locale
                            .getString("v_abortMessage"));
            break;
        case 'T': // Satisfied
            // The message must match the locale string exactly, because StatusCellRenderer picks
            // the text colour by comparing against these same strings.
            verification.verifier
                    .addStatusMessage(Verification.locale
                            .getString("v_propertySatisfied"));
            status = Property.OKAY;
            break;
        case 'F': // Not satisfied
            verification.verifier
                    .addStatusMessage(Verification.locale
                            .getString("v_propertyNotSatisfied"));
            status = Property.NOT_OKAY;
            break;
        case 'M':
            verification.verifier
                    .addStatusMessage(Verification.locale
                            .getString("v_propertyMaybeSatisfied"));
            status = Property.MAYBE;
            break;
        default:
                break;
        }
        // Add status to query
        query.setStatus(status);
    }

}
