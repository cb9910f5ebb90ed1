package com.talvitec.model.core2;

/**
 * A template; its children are locations and edges.
 */
public class Template extends Node {
	public Template(Element prototype) {
		super(prototype);
	}

	/**
	 * A new location, not yet inserted.
	 */
	public Location createLocation() {
		return new Location((Element) getPropertyValue("#location"));
	}

	/**
	 * A new edge, not yet inserted.
	 */
	public Edge createEdge() {
		return new Edge((Element) getPropertyValue("#edge"));
	}

	@Override
	public Template getTemplate() {
		return this;
	}

	@Override
	public void accept(Visitor visitor) throws Exception {
		visitor.visitTemplate(this);
	}
}
