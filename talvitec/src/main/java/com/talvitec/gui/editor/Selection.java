/*
 * Forwards selection changes by entry index to the editor's view, which holds the selected state.
 * isSelected answers false for negative indices without asking the view; deselectAll clears each
 * index from 0 up to the view's entry count.
 */
package com.talvitec.gui.editor;

final class Selection
{
    PTEditorControl editor;

    Selection(PTEditorControl editor)
    {
        this.editor = editor;
    }

    public final void deselect(int index)
    {
        setSelected(index, false);
    }

    public final void select(int index)
    {
        setSelected(index, true);
    }

    public final void toggle(int index)
    {
        setSelected(index, !editor.view.isSelected(index));
    }

    public final boolean isSelected(int index)
    {
        return (index > -1) ? editor.view.isSelected(index) : false;
    }

    final void setSelected(int index, boolean flag)
    {
        editor.view.setSelected(index, flag);
    }

    final void deselectAll()
    {
        int size = editor.view.getEntryCount();
        for (int index = 0; index < size; index++)
            setSelected(index, false);
    }
}
