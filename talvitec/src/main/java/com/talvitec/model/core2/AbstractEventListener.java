/*
 * Empty bodies for all six EventListener callbacks, so a listener can override only the events it
 * handles.
 */
package com.talvitec.model.core2;

/**
 * Ignores every event; subclasses override those they need.
 */
public class AbstractEventListener implements EventListener {
	public void propertyChanged(Property source, String property, Object old, Object value) {
	}

	public void afterInsertion(Node parent, Node child) {
	}

	/**
	 * Node.remove calls this before unlinking the child, and afterRemoval after.
	 */
	public void beforeRemoval(Node parent, Node child) {
	}

	public void afterRemoval(Node parent, Node child) {
	}

	public void edgeSourceChanged(Edge edge, Location oldSource, Location newSource) {
	}

	public void edgeTargetChanged(Edge edge, Location oldTarget, Location newTarget) {
	}
}
