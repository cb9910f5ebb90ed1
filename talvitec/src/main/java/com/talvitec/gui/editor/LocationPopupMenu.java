package com.talvitec.gui.editor;

import com.talvitec.model.core2.Location;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * Popup menu of a location: the common items and check items for its flags. Urgent and
 * committed exclude each other, so setting one clears the other.
 */
public class LocationPopupMenu extends PopupMenuBase {
	/**
	 * Menu texts paired with the FlagToggleAction commands: the flag, then the flags it clears.
	 */
	private static final String[][] FLAGS = {
		{ "Initial", "init" }, { "Urgent", "urgent,committed" }, { "Committed", "committed,urgent" } };

	public LocationPopupMenu(Location location, Action editAction, Action deleteAction) {
		super(location, "Location", editAction, deleteAction);
		addSeparator();
		for (String[] flag : FLAGS) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(new FlagToggleAction(this));
			item.setText(flag[0]);
			item.setActionCommand(flag[1]);
			item.setSelected(location.hasFlag(flag[1].split(",")[0]));
			add(item);
		}
	}
}
