package com.talvitec.gui.editor;

/**
 * Collects ids into the view's own set, so edges are added once both endpoints are in that view.
 */
final class ViewElementVisitor extends ElementIdVisitor
{
    private PTEditorControl.SelectMode.Band view;

    ViewElementVisitor(PTEditorControl.SelectMode context, PTEditorControl.SelectMode.Band view)
    {
        super(context);
        this.view = view;
    }

    public final boolean contains(int id)
    {
        return view.willBeSelected(id);
    }

    public final void addId(int id)
    {
        view.mark(id);
    }
}
