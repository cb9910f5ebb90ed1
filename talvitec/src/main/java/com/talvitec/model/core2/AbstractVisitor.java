package com.talvitec.model.core2;

/**
 * Default traversal: each node kind goes to visitNode, which visits the element and then its
 * children; visitElement visits the local properties, and visitProperty the property as an
 * element, which reaches its sub-properties.
 */
public abstract class AbstractVisitor implements Visitor {
	public void visitElement(Element element) throws Exception {
		for (Property property : element.getLocalProperties())
			property.accept(this);
	}

	public void visitNode(Node node) throws Exception {
		visitElement(node);
		for (Node child = node.getFirst(); child != null; child = child.getNext())
			child.accept(this);
	}

	public void visitProperty(Property property) throws Exception {
		visitElement(property);
	}

	public void visitDocument(Document document) throws Exception {
		visitNode(document);
	}

	public void visitTemplate(Template template) throws Exception {
		visitNode(template);
	}

	public void visitLocation(Location location) throws Exception {
		visitNode(location);
	}

	public void visitEdge(Edge edge) throws Exception {
		visitNode(edge);
	}

	public void visitNail(Nail nail) throws Exception {
		visitNode(nail);
	}
}
