/*
 * Event-thread task queued before each engine query: it echoes the query as one line into the
 * status list, clears its old status and updates the dialog's counter and progress bar.
 */
package com.talvitec.gui.verifier;

import java.text.MessageFormat;

final class QueryStartTask implements Runnable {

    private int index;

    private Verification verification;

    QueryStartTask(Verification verification, int index) {
        this.verification = verification;
        this.index = index;
    }

    public final void run() {
        Query query = (Query) verification.properties.get(index);
        verification.verifier.addStatusMessage(query.getSingleLineQuery());
        // Reset old status
        query.setStatus(Property.UNCHECKED);
        // Update progress
        Object[] mf = {Integer.valueOf(index + 1),
                Integer.valueOf(verification.properties.size())};
        // The index is zero-based, so the label shows index + 1; the third of five queries passes
        // 3 and 5 to the vd_propertyNo pattern.
        verification.note.setText(MessageFormat.format(Verification.locale
                .getString("vd_propertyNo"), mf));
        verification.progress.setMaximum(verification.properties.size());
        verification.progress.setValue(index);
    }

}
