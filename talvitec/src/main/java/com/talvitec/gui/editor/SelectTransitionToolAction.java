/*
 * Swing action for the transition tool: when performed, it hands that tool's id and true to
 * PTEditorTrimmer.selectTool to make it active.
 */
package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SelectTransitionToolAction extends AbstractAction {
  private PTEditorTrimmer trimmer;

  SelectTransitionToolAction(PTEditorTrimmer trimmer) {
    this.trimmer = trimmer;
  }

  public final void actionPerformed(ActionEvent event) {
    trimmer.selectTool(PTEditorControl.TRANSITION_TOOL, true);
  }
}
