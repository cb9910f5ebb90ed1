package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class IndexedAction extends AbstractAction
{
    private int index;
    private PTEditorControl.SelectMode editor;

    /**
     * The index is fixed here and passed to edit on every action.
     */
    IndexedAction(PTEditorControl.SelectMode context, int index)
    {
        this.editor = context;
        this.index = index;
    }

    public final void actionPerformed(ActionEvent e)
    {
        editor.edit(index);
    }
}
