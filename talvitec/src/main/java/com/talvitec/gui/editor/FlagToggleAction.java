/*
 * Toggles a flag on the popup menu's element, taking the flag as the first comma-separated name in
 * the action command. A set flag becomes FALSE; an unset one becomes TRUE while each further name
 * is set to null, all in one execute call, e.g. "a,b,c" with a unset sets a and clears b and c.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.SetPropertyCommand;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class FlagToggleAction extends AbstractAction
{
    private PopupMenuBase menu;

    FlagToggleAction(PopupMenuBase menu)
    {
        this.menu = menu;
    }

    public final void actionPerformed(ActionEvent e)
    {
        // if key is already present, disable it
        Document document = menu.element.getDocument();
        String[] names = e.getActionCommand().split(",");
        final boolean enabled = menu.element.hasFlag(names[0]);
        if (enabled) {
            Command command =
                new SetPropertyCommand(menu.element, names[0], Boolean.FALSE);
            document.execute(command);
        }
        else {
            Command[] commands = new Command[names.length];
            commands[0] = new SetPropertyCommand(menu.element, names[0], Boolean.TRUE);
            for (int i = 1; i < names.length; i++)
                commands[i] = new SetPropertyCommand(menu.element, names[i], null); // Remove properties
            document.execute(commands);
        }
    }
}
