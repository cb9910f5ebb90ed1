package com.talvitec.gui.verifier;

import java.util.MissingResourceException;

import javax.swing.JMenuItem;

/**
 * Base class for menu options.
 */
class MenuOption {

    /** The menu option command. */
    protected String command;

    /** The menu option label. */
    protected String label;

    /** The associated menu item. */
    protected JMenuItem menuItem;

    /**
     * Constructor.
     * 
     * @param os
     *            a reference to the containing option set.
     * @param cmd
     *            the option command.
     * @param txt
     *            the option description used in the menu item.
     */
    public MenuOption(Options os, String cmd, String txt) {
        // A menu item is attached later through setMenuItem, and getMenuItem returns null until
        // then.
        command = cmd;
        try {
            // A missing bundle key falls back to the key itself, so the menu still shows some
            // text.
            label = Verifier.locale.getString(txt);
        } catch (MissingResourceException mre) {
            label = txt;
        }
    }

    /** Returns the description label. */
    public String toString() {
        return label;
    }

    /**
     * Returns this options command.
     */
    public String getCommand() {
        return command;
    }

    /**
     * Sets the associated menu item.
     */
    public void setMenuItem(JMenuItem item) {
        menuItem = item;
    }

    /**
     * Returns the associated menu item.
     */
    public JMenuItem getMenuItem() {
        return menuItem;
    }

}
