/*
 * Sets the popup menu element's color from the action command, parsed with Color.decode, e.g.
 * "#FF0000" gives red; a string that decode cannot parse throws NumberFormatException before any
 * command runs.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.SetPropertyCommand;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SetColorAction extends AbstractAction
{
    private PopupMenuBase menu;

    SetColorAction(PopupMenuBase menu)
    {
        this.menu = menu;
    }
    
    public final void actionPerformed(ActionEvent e)
    {
        Color color = Color.decode(e.getActionCommand());
        Document document = menu.element.getDocument();
        document.execute(new SetPropertyCommand(menu.element,
                                                "color", color));
    }
}
