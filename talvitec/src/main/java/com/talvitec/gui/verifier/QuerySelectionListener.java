package com.talvitec.gui.verifier;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lets the query and comment editors follow the selected query.
 */
final class QuerySelectionListener implements ListSelectionListener {

    /** Reference to the verifier. */
    private Verifier verifier;

    QuerySelectionListener(Verifier verifier) {
        this.verifier = verifier;
    }

    public final void valueChanged(ListSelectionEvent e) {
        // With several queries selected the editors show the first one.
        int index = verifier.queryList.getSelectedIndex();
        if (index >= 0) {
            Query query = (Query) verifier.queryModel.elementAt(index);
            verifier.propertyEditor.setDocument(query.queryText);
            verifier.commentEditor.setDocument(query.commentText);
        } else {
            verifier.propertyEditor.setDocument(verifier.emptyDoc);
            verifier.commentEditor.setDocument(verifier.emptyDoc);
        }
        verifier.propertyEditor.setEnabled(index >= 0);
        verifier.commentEditor.setEnabled(index >= 0);
    }

} // QuerySelectionListener
