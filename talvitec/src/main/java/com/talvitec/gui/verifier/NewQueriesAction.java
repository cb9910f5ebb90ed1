package com.talvitec.gui.verifier;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Listens for the new queries action: starts an empty query file.
 */
final class NewQueriesAction extends AbstractAction {

    private Verifier verifier;

    NewQueriesAction(Verifier verifier) {
        super(Verifier.locale.getString("v_newQueries"));
        this.verifier = verifier;
    }

    public final void actionPerformed(ActionEvent e) {
        // Unsaved queries are offered for saving first; cancelling keeps them.
        if (verifier.confirmDiscardQueries()) {
            verifier.resetQueries();
        }
    }

} // NewQueriesAction
