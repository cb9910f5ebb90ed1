package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SelectNailToolAction extends AbstractAction {
  private PTEditorTrimmer trimmer;

  SelectNailToolAction(PTEditorTrimmer trimmer) {
    this.trimmer = trimmer;
  }

  public final void actionPerformed(ActionEvent event) {
    // Tools are picked by name, so this string must match the target tool's name exactly.
    trimmer.selectTool(PTEditorControl.NAIL_TOOL, true);
  }
}
