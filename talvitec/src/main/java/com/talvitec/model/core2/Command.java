package com.talvitec.model.core2;

/**
 * An undoable change. Document.execute, undo and redo swap the document's version with the one
 * the command holds. execute also serves as redo.
 */
public abstract class Command {
	protected int version;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public abstract void execute();

	public abstract void undo();
}
