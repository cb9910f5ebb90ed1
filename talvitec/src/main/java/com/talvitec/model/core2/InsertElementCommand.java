package com.talvitec.model.core2;

/**
 * Inserts child after the given node (first when after is null). The child is inserted at once,
 * so the view can follow the mouse through move; commit puts the command on the document's undo
 * list.
 */
public class InsertElementCommand extends Command {
	protected Node parent;
	protected Node after;
	protected Node child;
	protected boolean applied;

	public InsertElementCommand(Node parent, Node after, Node child) {
		this.parent = parent;
		this.after = after;
		this.child = child;
		parent.insert(after, child);
		applied = true;
	}

	/**
	 * Moves the inserted element to the absolute position (x, y).
	 */
	public void move(int x, int y) {
		child.setProperty("x", x);
		child.setProperty("y", y);
	}

	public void commit() {
		parent.getDocument().execute(this);
	}

	@Override
	public void execute() {
		if (!applied)
			parent.insert(after, child);
		applied = true;
	}

	@Override
	public void undo() {
		parent.remove(child);
		applied = false;
	}
}
