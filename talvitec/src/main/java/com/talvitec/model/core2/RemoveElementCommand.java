package com.talvitec.model.core2;

/**
 * Removes a node from its parent; undo puts it back at the same place.
 */
public class RemoveElementCommand extends Command {
	protected Node node;
	protected Node parent;
	protected Node after;

	public RemoveElementCommand(Node node) {
		this.node = node;
	}

	@Override
	public void execute() {
		parent = (Node) node.getParent();
		after = node.previous;
		parent.remove(node);
	}

	@Override
	public void undo() {
		parent.insert(after, node);
	}
}
