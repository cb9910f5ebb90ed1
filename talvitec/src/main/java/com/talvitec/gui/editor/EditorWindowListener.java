/*
 * Answers the window's close request by disposing the editor, the same call CancelTextAction
 * makes, without going through closeEditor as OkTextAction does.
 */
package com.talvitec.gui.editor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the dialog window counts as Cancel.
 */
final class EditorWindowListener extends WindowAdapter {
  private EditorBase editor;

  EditorWindowListener(EditorBase editor) {
    this.editor = editor;
  }

  @Override
  public final void windowClosing(WindowEvent event) {
    editor.dispose();
  }
}
