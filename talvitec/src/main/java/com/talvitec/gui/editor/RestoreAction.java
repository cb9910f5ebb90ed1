/*
 * Swing action that calls restore on its PTEditorTrimmer each time it is performed.
 */
package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class RestoreAction extends AbstractAction {
  private PTEditorTrimmer trimmer;

  RestoreAction(PTEditorTrimmer trimmer) {
    this.trimmer = trimmer;
  }

  public final void actionPerformed(ActionEvent event) {
    trimmer.restore();
  }
}
