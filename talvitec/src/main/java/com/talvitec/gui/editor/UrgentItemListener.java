/*
 * On any item event with urgent selected, the commit checkbox is cleared; together with the commit
 * listener this keeps the pair exclusive.
 */
package com.talvitec.gui.editor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class UrgentItemListener implements ItemListener
{
    private LocationEditor editor;

    UrgentItemListener(LocationEditor editor)
    {
        this.editor = editor;
    }

    public final void itemStateChanged(ItemEvent event)
    {
        if (editor.urgentCheckbox.isSelected())
            editor.commitCheckbox.setSelected(false);
    }
}
