/*
 * Holds one problem row: the element, its description, a warning flag and a position path.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Element;

class ProblemModelElement {

  private Element element;
  private String position;
  private String description;
  private boolean warning;

  ProblemModelElement(Element element, String description, boolean isWarning) {
    this.element = element;
    this.description = description;
    // The path is built once here, so later renames do not change the shown position.
    StringBuffer b = new StringBuffer();
    element.acceptSafe(new ElementPositionVisitor(b));
    position = b.toString();
    warning = isWarning;
  }

  Element getElement() {
      return element;
  }

  String getPosition() {
    return position;
  }

  String getDescription() {
    return description;
  }

  boolean isWarning() {
    return warning;
  }

}
