/*
 * Swing action that makes the select tool active by passing its id and true to the shared
 * PTEditorTrimmer's selectTool.
 */
package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SelectSelectToolAction extends AbstractAction {
  private PTEditorTrimmer trimmer;

  SelectSelectToolAction(PTEditorTrimmer trimmer) {
    this.trimmer = trimmer;
  }

  public final void actionPerformed(ActionEvent event) {
    trimmer.selectTool(PTEditorControl.SELECT_TOOL, true);
  }
}
