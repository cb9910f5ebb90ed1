package com.talvitec.gui.verifier;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Listens for the check queries action: verifies the selected queries.
 */
final class CheckQueriesAction extends AbstractAction {

    private Verifier verifier;

    CheckQueriesAction(Verifier verifier) {
        super(Verifier.locale.getString("v_checkQueries"));
        this.verifier = verifier;
    }

    public final void actionPerformed(ActionEvent e) {
        // Returns when the progress dialog closes.
        verifier.checkQueries();
    }

} // CheckQueriesAction
