package com.talvitec.model.core2;

/**
 * A bend point of an edge, at its "x" and "y".
 */
public class Nail extends Node {
	public Nail(Element prototype) {
		super(prototype);
	}

	@Override
	public void accept(Visitor visitor) throws Exception {
		visitor.visitNail(this);
	}
}
