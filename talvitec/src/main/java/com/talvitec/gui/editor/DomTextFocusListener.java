package com.talvitec.gui.editor;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Writes the field's text back to the element when the field loses the focus.
 */
final class DomTextFocusListener extends FocusAdapter {
  private DomTextField textField;

  DomTextFocusListener(DomTextField textField) {
    this.textField = textField;
  }

  @Override
  public final void focusLost(FocusEvent event) {
    textField.updateElement();
  }
}
