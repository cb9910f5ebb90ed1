/*
 * Opens a query file: once the current queries may be discarded and a file has been chosen, it
 * loads that file and shows an error dialog if reading fails.
 */
package com.talvitec.gui.verifier;

import com.talvitec.gui.Main;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;

/**
 * Listens for the open queries action.
 */
final class OpenQueriesAction extends AbstractAction {

    private Verifier verifier;

    OpenQueriesAction(Verifier verifier) {
        super(Verifier.locale.getString("v_openQueries"));
        this.verifier = verifier;
    }

    public final void actionPerformed(ActionEvent e) {
        // Unsaved queries are offered for saving before a file is chosen.
        if (verifier.confirmDiscardQueries()
                && verifier.qFile.ask(Verifier.locale.getString("v_openQueries"))) {
            try {
                // The chosen path is converted to a file URL before loading.
                verifier.loadQueries(new File(verifier.qFile.fullName()).toURI()
                        .toURL());
            } catch (IOException ioe) {
                Main.infoError.show(Verifier.locale
                        .getString("v_errorLoadingQueries"));
            }
        }
    }

} // OpenQueriesAction
