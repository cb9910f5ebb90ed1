package com.talvitec.gui;

import javax.swing.AbstractAction;

/**
 * An abstract action that supports a selection indication.
 */
public abstract class ToggleAction extends AbstractAction {
    /**
     * The selection is kept in the action's own value map under this key.
     */
    public static final String SELECTED_KEY = "Selected";

    /**
     * Set the selection state for a component
     */
    public void setSelected(boolean val) {
	putValue(SELECTED_KEY,new Boolean(val));
    }

    public boolean isSelected() {
	Boolean b = (Boolean)getValue(SELECTED_KEY);
	// An action whose selection was never set counts as unselected.
	if (b == null)
	    return false;
	return b.booleanValue();
    }
}
