package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class IndexedAction extends AbstractAction
{
    private int index;
    private EditorContext editor;

    /**
     * The index is fixed here and passed to runIndexed on every action.
     */
    IndexedAction(EditorContext context, int index)
    {
        this.editor = context;
        this.index = index;
    }

    public final void actionPerformed(ActionEvent e)
    {
        editor.runIndexed(index);
    }
}
