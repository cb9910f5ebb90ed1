/*
 * Selects, through the select mode, every reported id that is not -1 and not yet selected;
 * contains checks the graph's current selection.
 */
package com.talvitec.gui.editor;

final class UnselectedIdVisitor extends ElementIdVisitor
{
    private PTEditorControl.SelectMode editor;

    UnselectedIdVisitor(PTEditorControl.SelectMode context)
    {
        super(context);
        this.editor = context;
    }

    public final boolean contains(int id)
    {
        return editor.graph.selection.get(id);
    }

    public final void addId(int id)
    {
        if (id != -1 && !editor.graph.selection.get(id))
            editor.select(id);
    }
}
