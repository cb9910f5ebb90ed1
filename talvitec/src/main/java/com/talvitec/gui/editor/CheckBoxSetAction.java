package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;

/**
 * Passes the menu item's check state to setGridOn. The event source must be a JCheckBoxMenuItem.
 */
final class CheckBoxSetAction extends AbstractAction {
    private PTEditorTrimmer trimmer;

    CheckBoxSetAction(final PTEditorTrimmer trimmer) {
        super();
        this.trimmer = trimmer;
    }

    public final void actionPerformed(final ActionEvent event) {
        this.trimmer.setGridOn(((JCheckBoxMenuItem)event.getSource()).getState());
    }
}
