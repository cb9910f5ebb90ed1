package com.talvitec.model.core2;

import java.util.Collection;
import java.util.Vector;

/**
 * Moves a set of elements (locations, nails, labels) by relative steps as they are dragged;
 * commit puts the whole move on the document's undo list.
 */
public class TranslationCommand extends Command {
	protected Document document;
	protected Vector<Element> elements;
	protected int dx;
	protected int dy;
	protected boolean applied = true;

	public TranslationCommand(Document document, Collection<? extends Element> elements) {
		this.document = document;
		this.elements = new Vector<Element>(elements);
	}

	public void move(int dx, int dy) {
		translate(dx, dy);
		this.dx += dx;
		this.dy += dy;
	}

	public void commit() {
		document.execute(this);
	}

	private void translate(int dx, int dy) {
		for (Element element : elements) {
			element.setProperty("x", element.getX() + dx);
			element.setProperty("y", element.getY() + dy);
		}
	}

	@Override
	public void execute() {
		if (!applied)
			translate(dx, dy);
		applied = true;
	}

	@Override
	public void undo() {
		translate(-dx, -dy);
		applied = false;
	}
}
