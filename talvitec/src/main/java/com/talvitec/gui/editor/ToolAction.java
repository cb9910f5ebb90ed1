/*
 * Named action that hands each event to the editor's current tool, which must be a ControlMode or
 * the cast throws.
 */
package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ToolAction extends AbstractAction {

    private PTEditorControl editor;

    ToolAction(PTEditorControl editor, String key) {
        super(key);
        this.editor = editor;
    }

    public final void actionPerformed(ActionEvent e) {
        ((ControlMode)this.editor.getTool().get()).actionPerformed(e);
    }
}
