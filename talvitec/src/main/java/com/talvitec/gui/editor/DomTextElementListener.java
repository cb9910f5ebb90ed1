package com.talvitec.gui.editor;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.Property;

/**
 * Keeps the field's text in step with the bound property, e.g. after an undo.
 */
final class DomTextElementListener extends AbstractEventListener {
  private DomTextField textField;

  DomTextElementListener(DomTextField textField) {
    this.textField = textField;
  }

  @Override
  public final void propertyChanged(Property source, String property, Object old, Object value) {
    textField.setText(value == null ? "" : value.toString());
  }
}
