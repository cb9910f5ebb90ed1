package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;

/**
 * Passes the action command as the tool name, with the check box state as its stickiness, to
 * selectTool.
 */
final class NamedToggleAction extends AbstractAction {
    private PTEditorTrimmer trimmer;

    NamedToggleAction(final PTEditorTrimmer trimmer) {
        super();
        this.trimmer = trimmer;
    }

    public final void actionPerformed(final ActionEvent event) {
        this.trimmer.selectTool(event.getActionCommand(), ((JCheckBoxMenuItem)event.getSource()).getState());
    }
}
