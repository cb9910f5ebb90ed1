/*
 * Sets the errors property of a visited element to null, then passes the element on to the base
 * visitor.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Element;

class ClearErrors extends AbstractVisitor {
  public void visitElement(Element element) throws Exception {
    assert element != null;
    element.setProperty("errors", null);
    super.visitElement(element);
  }
}
