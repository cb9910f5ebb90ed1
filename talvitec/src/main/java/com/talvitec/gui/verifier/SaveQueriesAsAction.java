/*
 * Menu action that runs Verifier.saveQueriesAs: it opens a file chooser for .q files and writes
 * the queries only when chooseSaveFile reports a chosen file.
 */
package com.talvitec.gui.verifier;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Listens for the save queries as action
 */
final class SaveQueriesAsAction extends AbstractAction {

    private Verifier verifier;

    SaveQueriesAsAction(Verifier verifier) {
        super(Verifier.locale.getString("v_saveQueriesAs"));
        this.verifier = verifier;
    }

    public final void actionPerformed(ActionEvent e) {
        verifier.saveQueriesAs();
    }

} // SaveQueriesAsAction
