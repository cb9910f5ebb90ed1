package com.talvitec.model.core2;

/**
 * Visits the model by double dispatch; Element.accept calls the method for its own class.
 */
public interface Visitor {
	public void visitElement(Element element) throws Exception;

	public void visitNode(Node node) throws Exception;

	public void visitProperty(Property property) throws Exception;

	public void visitDocument(Document document) throws Exception;

	public void visitTemplate(Template template) throws Exception;

	public void visitLocation(Location location) throws Exception;

	public void visitEdge(Edge edge) throws Exception;

	public void visitNail(Nail nail) throws Exception;
}
