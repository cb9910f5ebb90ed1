/*
 * Menu action that runs Verifier.saveQueries: it writes to the current query file, or opens a Save
 * As dialog only when no file is set and changes are unsaved.
 */
package com.talvitec.gui.verifier;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Listens for the save queries action
 */
final class SaveQueriesAction extends AbstractAction {

    private Verifier verifier;

    SaveQueriesAction(Verifier verifier) {
        super(Verifier.locale.getString("v_saveQueries"));
        this.verifier = verifier;
    }

    public final void actionPerformed(ActionEvent e) {
        verifier.saveQueries();
    }

} // SaveQueriesAction
