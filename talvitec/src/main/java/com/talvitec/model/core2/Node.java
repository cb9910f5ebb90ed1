package com.talvitec.model.core2;

import java.util.IdentityHashMap;

/**
 * An element with an ordered list of child nodes. Insertion and removal events go to the
 * listeners of the child (and its prototypes), never to the parent's.
 */
public class Node extends Element {
	protected Node first;
	protected Node last;
	protected Node next;
	protected Node previous;

	public Node(Element prototype) {
		super(prototype);
	}

	public Node getFirst() {
		return first;
	}

	public Node getLast() {
		return last;
	}

	public Node getNext() {
		return next;
	}

	/**
	 * Inserts child after the given node, or as the first child when after is null.
	 */
	public void insert(Node after, Node child) {
		link(after, child);
		if (getDocument() != null)
			child.fire(l -> l.afterInsertion(this, child));
	}

	private void link(Node after, Node child) {
		child.parent = this;
		child.previous = after;
		child.next = after == null ? first : after.next;
		if (child.next == null)
			last = child;
		else
			child.next.previous = child;
		if (after == null)
			first = child;
		else
			after.next = child;
	}

	public void remove(Node child) {
		boolean attached = getDocument() != null;
		if (attached)
			child.fire(l -> l.beforeRemoval(this, child));
		if (child.previous == null)
			first = child.next;
		else
			child.previous.next = child.next;
		if (child.next == null)
			last = child.previous;
		else
			child.next.previous = child.previous;
		child.parent = child.next = child.previous = null;
		if (attached)
			child.fire(l -> l.afterRemoval(this, child));
	}

	/**
	 * Re-binds this subtree to the prototypes of the target document (templates to "#template",
	 * locations to "#location", edges to "#edge", nails to "#nail"). It does not insert.
	 */
	public void importInto(Document target) {
		Element template = (Element) target.getPropertyValue("#template");
		Element edge = (Element) template.getPropertyValue("#edge");
		rebind(template, (Element) template.getPropertyValue("#location"), edge,
				(Element) edge.getPropertyValue("#nail"));
	}

	private void rebind(Element template, Element location, Element edge, Element nail) {
		if (this instanceof Template)
			prototype = template;
		else if (this instanceof Location)
			prototype = location;
		else if (this instanceof Edge)
			prototype = edge;
		else if (this instanceof Nail)
			prototype = nail;
		for (Node node = first; node != null; node = node.next)
			node.rebind(template, location, edge, nail);
	}

	@Override
	public void accept(Visitor visitor) throws Exception {
		visitor.visitNode(this);
	}

	/**
	 * Copies the subtree; edges of the copy point at the copied locations.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		IdentityHashMap<Node, Node> copies = new IdentityHashMap<Node, Node>();
		Node copy = copy(copies);
		for (Node node : copies.values()) {
			if (node instanceof Edge) {
				Edge edge = (Edge) node;
				if (copies.containsKey(edge.source))
					edge.source = (Location) copies.get(edge.source);
				if (copies.containsKey(edge.target))
					edge.target = (Location) copies.get(edge.target);
			}
		}
		return copy;
	}

	private Node copy(IdentityHashMap<Node, Node> copies) throws CloneNotSupportedException {
		Node copy = (Node) super.clone();
		copies.put(this, copy);
		copy.first = copy.last = copy.next = copy.previous = null;
		for (Node node = first; node != null; node = node.next)
			copy.link(copy.last, node.copy(copies));
		return copy;
	}
}
