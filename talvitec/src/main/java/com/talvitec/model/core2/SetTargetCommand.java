package com.talvitec.model.core2;

/**
 * Drags the target end of an edge. While the end is a nail, the target is null and the edge ends
 * at that last nail.
 */
public class SetTargetCommand extends SetEndPointCommand {
	public SetTargetCommand(Document document, Edge edge) {
		super(document, edge);
	}

	Location getEnd() {
		return edge.getTarget();
	}

	void setEnd(Location location) {
		edge.setTarget(location);
	}

	void insertNail(Nail nail) {
		edge.insert(edge.getLast(), nail);
	}

	@Override
	public Nail convertToNail(int x, int y) {
		Nail nail = super.convertToNail(x, y);
		edge.setTarget(null);
		return nail;
	}
}
