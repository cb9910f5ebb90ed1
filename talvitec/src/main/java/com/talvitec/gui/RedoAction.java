/*
 * Swing action that asks the SystemInspector's undo manager to redo. A CannotRedoException is
 * caught and ignored, so a failed redo has no visible effect.
 */
package com.talvitec.gui;

import com.talvitec.model.core2.CannotRedoException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class RedoAction extends AbstractAction {
  private SystemInspector inspector;

  RedoAction(SystemInspector inspector) {
    this.inspector = inspector;
  }

  public final void actionPerformed(ActionEvent event) {
    try {
      inspector.getUndoManager().redo();
    } catch (CannotRedoException ex) {
      // ignore
    }
  }
}
