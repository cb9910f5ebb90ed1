/*
 * Swing action that asks the SystemInspector's undo manager to undo. A CannotUndoException is
 * caught and ignored, so a failed undo has no visible effect.
 */
package com.talvitec.gui;

import com.talvitec.model.core2.CannotUndoException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class UndoAction extends AbstractAction {
  private SystemInspector inspector;

  UndoAction(SystemInspector inspector) {
    this.inspector = inspector;
  }

  public final void actionPerformed(ActionEvent event) {
    try {
      inspector.getUndoManager().undo();
    } catch (CannotUndoException ex) {
      // ignore
    }
  }
}
