package com.talvitec.gui.verifier;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Listens for the delete query action.
 */
final class DeleteQueryAction extends AbstractAction {

    private Verifier verifier;

    DeleteQueryAction(Verifier verifier) {
        super(Verifier.locale.getString("v_deleteQuery"));
        this.verifier = verifier;
    }

    public final void actionPerformed(ActionEvent e) {
        try {
            // Find selected query and remove
            int selectedIndex = verifier.queryList.getSelectedIndex();
            // With no selection the index is -1, so removeElementAt throws and the catch below
            // turns the action into a no-op.
            verifier.queryModel.removeElementAt(selectedIndex);

            // Select the previous query if the last one was removed
            if (selectedIndex == verifier.queryModel.size()) {
                // An index equal to the new size means the last row was removed, so step back one.
                // Example: 3 queries, remove index 2, size becomes 2, select 1.
                selectedIndex--;
            }

            // Check if the list's empty
            if (selectedIndex < 0) {
                verifier.propertyEditor.setEnabled(false);
                verifier.propertyEditor.setDocument(verifier.emptyDoc);
                verifier.commentEditor.setEnabled(false);
                verifier.commentEditor.setDocument(verifier.emptyDoc);
            }

            // Update query selection
            verifier.queryList.setSelectedIndex(selectedIndex);
        } catch (ArrayIndexOutOfBoundsException ignore) {
        }
    }

} // DeleteQueryAction
