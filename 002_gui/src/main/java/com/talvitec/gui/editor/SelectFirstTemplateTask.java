package com.talvitec.gui.editor;

import com.talvitec.model.core2.Template;

import unnamed.ElementSelection;

final class SelectFirstTemplateTask implements Runnable {
  private PTEditorTrimmer trimmer;

  SelectFirstTemplateTask(PTEditorTrimmer trimmer) {
    this.trimmer = trimmer;
  }

  public final void run() {
    ElementSelection selection = this.trimmer.selectedElement;
    // Needs at least one template to exist.
    Template template = (Template)this.trimmer.getTemplates().getFirst();
    selection.select(template);
    // 1.0 moves the divider fully to the end, giving all the space to the first pane.
    this.trimmer.mainSplit.setDividerLocation(1.0D);
  }
}
