/*
 * A node that edges use as source and target; visits go to visitLocation.
 */
package com.talvitec.model.core2;

public class Location extends Node {
	public Location(Element prototype) {
		super(prototype);
	}

	@Override
	public void accept(Visitor visitor) throws Exception {
		visitor.visitLocation(this);
	}
}
