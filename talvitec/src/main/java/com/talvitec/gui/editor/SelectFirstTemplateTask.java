/*
 * Runnable that sets the trimmer's selected element to the current document's getTemplates result
 * and moves the main split divider to its far end.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Template;

final class SelectFirstTemplateTask implements Runnable {
  private PTEditorTrimmer trimmer;

  SelectFirstTemplateTask(PTEditorTrimmer trimmer) {
    this.trimmer = trimmer;
  }

  public final void run() {
    Template template = this.trimmer.currentDocument.get().getTemplates();
    this.trimmer.selectedElement.set(template);
    this.trimmer.mainSplit.setDividerLocation(1.0D);
  }
}
