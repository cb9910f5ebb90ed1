package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The Cancel button (and Escape) of an editor dialog: closes it and leaves the element as it was.
 */
final class CancelTextAction extends AbstractAction {
  private EditorBase editor;

  CancelTextAction(EditorBase editor, String name) {
    super(name);
    this.editor = editor;
  }

  public final void actionPerformed(ActionEvent event) {
    editor.dispose();
  }
}
