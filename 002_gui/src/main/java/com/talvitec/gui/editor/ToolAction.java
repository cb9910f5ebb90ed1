package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ToolAction extends AbstractAction {

    private GraphEditor editor;

    ToolAction(GraphEditor editor, String key) {
        super(key);
        this.editor = editor;
    }

    /**
     * Forwards to the tool that is current when the action fires, not the one at construction.
     */
    public final void actionPerformed(ActionEvent e) {
        this.editor.getTool().actionPerformed(e);
    }
}
