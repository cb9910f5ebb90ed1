package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class RefreshAction extends AbstractAction {
  private PTEditorTrimmer trimmer;

  RefreshAction(PTEditorTrimmer trimmer) {
    this.trimmer = trimmer;
  }

  /**
   * Holds no state of its own; every invocation calls refresh on the shared trimmer.
   */
  public final void actionPerformed(ActionEvent event) {
    trimmer.refresh();
  }
}
