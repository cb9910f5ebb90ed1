/*
 * Mouse listener that opens a DomTextField's popup menu at the pointer when a mouse event is the
 * platform's popup trigger.
 */
package com.talvitec.gui.editor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PopupMouseListener extends MouseAdapter {
  private DomTextField textField;

  PopupMouseListener(DomTextField textField) {
    this.textField = textField;
  }

  @Override
  public final void mouseReleased(MouseEvent e) {
    this.showPopupIfTriggered(e);
  }

  @Override
  public final void mousePressed(MouseEvent e) {
    this.showPopupIfTriggered(e);
  }

  /**
   * Both press and release are checked, because platforms differ in which event reports the popup
   * trigger.
   */
  private void showPopupIfTriggered(MouseEvent e) {
    if (e.isPopupTrigger()) {
      this.textField.popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }
  }
}
