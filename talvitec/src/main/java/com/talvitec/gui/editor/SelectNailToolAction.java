/*
 * Swing action that switches the active editor tool to the nail tool by calling
 * PTEditorTrimmer.selectTool with its id and true.
 */
package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SelectNailToolAction extends AbstractAction {
  private PTEditorTrimmer trimmer;

  SelectNailToolAction(PTEditorTrimmer trimmer) {
    this.trimmer = trimmer;
  }

  public final void actionPerformed(ActionEvent event) {
    trimmer.selectTool(PTEditorControl.NAIL_TOOL, true);
  }
}
