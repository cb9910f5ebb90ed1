/*
 * Asks the editor trimmer to refresh whenever the action fires, ignoring the event.
 */
package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class RefreshAction extends AbstractAction {
    private PTEditorTrimmer trimmer;

    RefreshAction(final PTEditorTrimmer trimmer) {
        super();
        this.trimmer = trimmer;
    }

    public final void actionPerformed(final ActionEvent event) {
        this.trimmer.refresh();
    }
}
