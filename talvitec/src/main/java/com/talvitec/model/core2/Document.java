/*
 * Serves as the root node of a model tree, holding template nodes as children and an undo/redo
 * history of commands. The execute methods stamp each command with the current version and then
 * advance it. undo and redo swap the document's version with the one stored in the command, so
 * each command always holds the version to return to. setPrototype re-imports every child into the
 * document after the prototype changes.
 */
package com.talvitec.model.core2;

import java.util.LinkedList;

public class Document extends Node {
	protected int version;
	protected LinkedList<Command> undoList;
	protected LinkedList<Command> redoList;

	public Document() {
		super(null);
		undoList = new LinkedList<Command>();
		redoList = new LinkedList<Command>();
	}

	public Document(Element prototype) {
		super(prototype);
		undoList = new LinkedList<Command>();
		redoList = new LinkedList<Command>();
	}

	public void execute(Command command) {
		// Example: from version 0, executing A then B stamps A=0 and B=1 and leaves version 2;
		// undoing both gives version 0 with B=2 and A=1; executing C then stamps C=0 and sets
		// version 3.
		command.setVersion(version);

		if (redoList.isEmpty()) {
			version++;
		} else {
			// The first undone command holds the highest version reached, so the new one is unused.
			version = redoList.getFirst().getVersion() + 1;
			redoList.clear();
		}

		undoList.add(command);
		command.execute();
	}

	public void execute(Command... commands) {
		execute(new CompoundCommand(commands));
	}

	public void undo() throws CannotUndoException {
		if (undoList.isEmpty())
			throw new CannotUndoException();

		// Commands are undone last-in first-out, and redo takes them back from the end of redoList
		// in the reverse order.
		Command command = undoList.removeLast();

		int oldVersion = version;
		// The command now keeps the version to restore on redo.
		version = command.getVersion();
		command.setVersion(oldVersion);

		command.undo();

		redoList.add(command);
	}

	public void redo() throws CannotRedoException {
		if (redoList.isEmpty())
			throw new CannotRedoException();

		Command command = redoList.removeLast();

		int oldVersion = version;
		version = command.getVersion();
		command.setVersion(oldVersion);

		command.execute();

		undoList.add(command);
	}

	public int getVersion() {
		return version;
	}

	public Template createTemplate() {
		// The new template is built from the element stored under the "#template" property.
		return new Template((Element) getPropertyValue("#template"));
	}

	public Template getTemplates() {
		// The first child is cast to Template, so it must be a Template or null.
		return (Template) first;
	}

	/**
	 * A new prototype also re-binds the templates and their contents.
	 */
	@Override
	public void setPrototype(Element prototype) {
		super.setPrototype(prototype);
		for (Node node = first; node != null; node = node.next)
			node.importInto(this);
	}

	@Override
	public void accept(Visitor visitor) throws Exception {
		visitor.visitDocument(this);
	}

	@Override
	public Document getDocument() {
		return this;
	}
}
