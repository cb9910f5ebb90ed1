package com.talvitec.gui.editor;

/**
 * Collects ids into the band's own set, so edges are added once both endpoints are in that band.
 */
final class ViewElementVisitor extends ElementIdVisitor
{
    private PTEditorControl.SelectMode.Band band;

    ViewElementVisitor(PTEditorControl.SelectMode context, PTEditorControl.SelectMode.Band band)
    {
        super(context);
        this.band = band;
    }

    public final boolean contains(int id)
    {
        return band.willBeSelected(id);
    }

    public final void addId(int id)
    {
        band.mark(id);
    }
}
