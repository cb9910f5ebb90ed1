package com.talvitec.gui.editor;

/**
 * Collects ids into the view's own set, so edges are added once both endpoints are in that view.
 */
final class ViewElementVisitor extends ElementIdVisitor
{
    private ElementView view;

    ViewElementVisitor(ElementView view)
    {
        super(view.editor);
        this.view = view;
    }

    public final boolean contains(int id)
    {
        return view.contains(id);
    }

    public final void addId(int id)
    {
        view.addId(id);
    }
}
