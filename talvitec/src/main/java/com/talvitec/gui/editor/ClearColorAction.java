/*
 * Removes the color of the popup menu's current element by running a SetPropertyCommand with a
 * null color value through that element's document.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.SetPropertyCommand;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ClearColorAction extends AbstractAction
{
    private PopupMenuBase menu;

    ClearColorAction(PopupMenuBase menu)
    {
        this.menu = menu;
    }

    public final void actionPerformed(ActionEvent e)
    {
        Document document = menu.element.getDocument();
        document.execute(new SetPropertyCommand(menu.element, "color", null));
    }
}
