/*
 * Ignores drags; on finish it clears the graph selection and then selects only the entry index
 * given at construction.
 */
package com.talvitec.gui.editor;

final class SingleElementTool extends Tool
{
    private int index;
    private PTEditorControl.SelectMode editor;

    SingleElementTool(PTEditorControl.SelectMode context, int index)
    {
        super(context);
        this.editor = context;
        this.index = index;
    }

    final void finish()
    {
        editor.graph.selection.clear();
        editor.select(index);
    }
}
