package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;

/**
 * Passes the menu item's check state to setSnapToGrid. The event source must be a JCheckBoxMenuItem.
 */
final class CheckBoxToggleAction extends AbstractAction {
    private PTEditorTrimmer trimmer;

    CheckBoxToggleAction(final PTEditorTrimmer trimmer) {
        super();
        this.trimmer = trimmer;
    }

    public final void actionPerformed(final ActionEvent event) {
        this.trimmer.setSnapToGrid(((JCheckBoxMenuItem)event.getSource()).getState());
    }
}
