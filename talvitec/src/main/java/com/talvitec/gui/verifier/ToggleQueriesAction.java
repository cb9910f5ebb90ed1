package com.talvitec.gui.verifier;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Listens for the toggle action, which shows the comments in the query list in place of the
 * queries, and back.
 */
final class ToggleQueriesAction extends AbstractAction {

    private Verifier verifier;

    ToggleQueriesAction(Verifier verifier) {
        super(Verifier.locale.getString("v_showComments"));
        this.verifier = verifier;
    }

    public final void actionPerformed(ActionEvent e) {
        verifier.queryVisible = !verifier.queryVisible;
        // The name tells what the next toggle shows.
        putValue(NAME, Verifier.locale.getString(verifier.queryVisible ? "v_showComments"
                : "v_showQueries"));
        verifier.queryList.repaint();
    }

} // ToggleQueriesAction
