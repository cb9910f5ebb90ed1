/*
 * Builds a readable path for an element into a shared buffer by visiting its ancestors first, each
 * adding its own segment: a template adds its name, a location "/name", an edge "/source->target"
 * and a property "/name", while documents and nails add nothing.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;
import com.talvitec.model.core2.Visitor;

/**
 * Base class for visitors that track the position of the current element.
 *
 */
class ElementPositionVisitor implements Visitor {

  protected StringBuffer path;

  public ElementPositionVisitor(StringBuffer path) {
    this.path = path;
  }

  /**
   * Visiting the parent before appending makes the path read from the top, e.g. property guard of
   * an edge from A to B in template P gives P/A->B/guard.
   */
  public void visitElement(Element element) {
    Element parent = element.getParent();
    if (parent != null) {
      parent.acceptSafe(this);
    }
  }

  public void visitNode(Node node) throws Exception {
    visitElement(node);
  }

  public void visitProperty(Property property) throws Exception {
    visitElement(property);
    path.append('/').append(property.getName());
  }

  public void visitDocument(Document document) throws Exception { }

  public void visitTemplate(Template template) throws Exception {
    path.append((String) template.getPropertyValue("name"));
  }

  public void visitLocation(Location location) throws Exception {
    visitNode(location);
    path.append('/').append((String) location.getPropertyValue("name"));
  }

  public void visitEdge(Edge edge) throws Exception {
    visitNode(edge);
    path.append('/')
      .append((String) edge.getSource().getPropertyValue("name"))
      .append("->")
      .append((String) edge.getTarget().getPropertyValue("name"));
  }

  public void visitNail(Nail nail) throws Exception { }
}
