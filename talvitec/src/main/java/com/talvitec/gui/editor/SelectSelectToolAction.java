package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SelectSelectToolAction extends AbstractAction {
  private PTEditorTrimmer trimmer;

  SelectSelectToolAction(PTEditorTrimmer trimmer) {
    this.trimmer = trimmer;
  }

  public final void actionPerformed(ActionEvent event) {
    // Tools are picked by name, so this string must match the target tool's name exactly.
    trimmer.selectTool(PTEditorControl.SELECT_TOOL, true);
  }
}
