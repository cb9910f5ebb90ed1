/*
 * Action listener that writes a DomTextField's text back to its bound element by calling
 * updateElement, as when Enter is pressed.
 */
package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class UpdateElementListener implements ActionListener {
  private DomTextField textField;

  UpdateElementListener(DomTextField textField) {
    this.textField = textField;
  }

  public final void actionPerformed(ActionEvent event) {
    this.textField.updateElement();
  }
}
