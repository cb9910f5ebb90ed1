package com.talvitec.model.core2;

/**
 * An edge from a source to a target location; its children are its nails. The target is null
 * while an edge is being drawn.
 */
public class Edge extends Node {
	protected Location source;
	protected Location target;

	public Edge(Element prototype) {
		super(prototype);
	}

	public Location getSource() {
		return source;
	}

	public Location getTarget() {
		return target;
	}

	public void setSource(Location location) {
		Location old = source;
		source = location;
		if (getDocument() != null)
			fire(l -> l.edgeSourceChanged(this, old, location));
	}

	public void setTarget(Location location) {
		Location old = target;
		target = location;
		if (getDocument() != null)
			fire(l -> l.edgeTargetChanged(this, old, location));
	}

	/**
	 * The first nail, as getFirst.
	 */
	public Node getNails() {
		return first;
	}

	/**
	 * A new nail, not yet inserted.
	 */
	public Nail createNail() {
		return new Nail((Element) getPropertyValue("#nail"));
	}

	@Override
	public void accept(Visitor visitor) throws Exception {
		visitor.visitEdge(this);
	}
}
