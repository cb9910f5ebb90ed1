package com.talvitec.gui.editor;

final class SingleElementTool extends Tool
{
    private int index;
    private EditorContext editor;

    SingleElementTool(EditorContext context, int index)
    {
        super(context);
        this.editor = context;
        this.index = index;
    }

    /**
     * Leaves only this index: the selection is cleared, then the index is added through the
     * editor.
     */
    final void finish()
    {
        editor.graph.selection.deselectAll();
        editor.addId(index);
    }
}
