package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The OK button of an editor dialog: the editor stores its fields and closes.
 */
final class OkTextAction extends AbstractAction {
  private EditorBase editor;

  OkTextAction(EditorBase editor, String name) {
    super(name);
    this.editor = editor;
  }

  public final void actionPerformed(ActionEvent event) {
    editor.closeEditor();
  }
}
