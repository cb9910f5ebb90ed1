package com.talvitec.gui.editor;

import com.talvitec.model.core2.Element;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Popup menu of one element in the template editor: its caption, Edit, Delete and a colour
 * submenu.
 */
public class PopupMenuBase extends JPopupMenu {
	Element element;

	/**
	 * Menu texts paired with the Color.decode strings that SetColorAction receives as the action
	 * command.
	 */
	private static final String[][] COLORS = {
		{ "Red", "#FF0000" }, { "Green", "#00A000" }, { "Blue", "#0000FF" },
		{ "Orange", "#FF8000" }, { "Magenta", "#C000C0" }, { "Grey", "#808080" } };

	public PopupMenuBase(Element element, String caption, Action editAction, Action deleteAction) {
		this.element = element;
		JMenuItem title = add(caption);
		title.setEnabled(false);
		addSeparator();
		add(editAction).setText("Edit");
		add(deleteAction).setText("Delete");
		addSeparator();
		JMenu colors = new JMenu("Color");
		for (String[] color : COLORS) {
			JMenuItem item = colors.add(new SetColorAction(this));
			item.setText(color[0]);
			item.setActionCommand(color[1]);
		}
		colors.addSeparator();
		colors.add(new ClearColorAction(this)).setText("Default");
		add(colors);
	}
}
