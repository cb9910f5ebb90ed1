package com.talvitec.gui.editor;

import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;

import javax.swing.JFrame;
import javax.swing.JTextArea;

/**
 * Editor dialog for a label of several lines: an invariant, guard, synchronisation or
 * assignment.
 */
public class MultiLineEditor extends LineEditor {
	public MultiLineEditor(JFrame owner, Element parent, String title, String property) {
		super(owner, parent, title, property, new JTextArea(3, 30));
		allowTabInsertion(text);
	}

	/**
	 * An edge has no position of its own; its labels are placed from the midpoint of its source
	 * and target, as in TransitionEditor.
	 */
	protected int getElementX() {
		if (element instanceof Edge) {
			Edge edge = (Edge)element;
			return (edge.getSource().getX() + edge.getTarget().getX())/2;
		}
		return super.getElementX();
	}

	protected int getElementY() {
		if (element instanceof Edge) {
			Edge edge = (Edge)element;
			return (edge.getSource().getY() + edge.getTarget().getY())/2;
		}
		return super.getElementY();
	}
}
