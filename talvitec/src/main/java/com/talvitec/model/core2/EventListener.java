package com.talvitec.model.core2;

/**
 * Hears the changes of an element and of every element that has it as prototype.
 */
public interface EventListener {
	/**
	 * source is the property that changed; old is null when it appeared, value when it went.
	 */
	public void propertyChanged(Property source, String property, Object old, Object value);

	public void afterInsertion(Node parent, Node child);

	public void beforeRemoval(Node parent, Node child);

	public void afterRemoval(Node parent, Node child);

	public void edgeSourceChanged(Edge edge, Location oldSource, Location newSource);

	public void edgeTargetChanged(Edge edge, Location oldTarget, Location newTarget);
}
