package com.talvitec.model.core2;

/**
 * Drags the source end of an edge. The source is never null: a temporary nail goes first.
 */
public class SetSourceCommand extends SetEndPointCommand {
	public SetSourceCommand(Document document, Edge edge) {
		super(document, edge);
	}

	Location getEnd() {
		return edge.getSource();
	}

	void setEnd(Location location) {
		edge.setSource(location);
	}

	void insertNail(Nail nail) {
		edge.insert(null, nail);
	}
}
