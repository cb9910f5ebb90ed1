/*
 * Selects the location tool on the editor trimmer, always passing true as the second argument to
 * selectTool, whatever the event.
 */
package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SelectLocationToolAction extends AbstractAction {
    private PTEditorTrimmer trimmer;

    SelectLocationToolAction(final PTEditorTrimmer trimmer) {
        super();
        this.trimmer = trimmer;
    }

    public final void actionPerformed(final ActionEvent event) {
        this.trimmer.selectTool(PTEditorControl.LOCATION_TOOL, true);
    }
}
