/*
 * Keeps the commit and urgent checkboxes apart: on any item event, if commit is selected, the
 * urgent checkbox is cleared.
 */
package com.talvitec.gui.editor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class CommitItemListener implements ItemListener
{
    private LocationEditor editor;

    CommitItemListener(LocationEditor editor)
    {
        this.editor = editor;
    }

    public final void itemStateChanged(ItemEvent event)
    {
        if (editor.commitCheckbox.isSelected())
            editor.urgentCheckbox.setSelected(false);
    }
}
