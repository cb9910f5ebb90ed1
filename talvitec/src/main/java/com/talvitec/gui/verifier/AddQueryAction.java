package com.talvitec.gui.verifier;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Listens for the add query action.
 */
final class AddQueryAction extends AbstractAction {

    private Verifier verifier;

    AddQueryAction(Verifier verifier) {
        super(Verifier.locale.getString("v_newQuery"));
        this.verifier = verifier;
    }

    public final void actionPerformed(ActionEvent e) {
        // The new query goes after the last selected one, or to the end when none is selected.
        int index = verifier.queryList.getMaxSelectionIndex() + 1;
        if (index == 0) {
            index = verifier.queryModel.size();
        }
        verifier.queryModel.insertNewQuery(index);
        // The selection listener shows the new query in the editors.
        verifier.queryList.setSelectedIndex(index);
        verifier.propertyEditor.requestFocusInWindow();
    }

} // AddQueryAction
