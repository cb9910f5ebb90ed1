/*
 * Swing action that calls trim on its PTEditorTrimmer each time it is performed.
 */
package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class TrimAction extends AbstractAction {
  private PTEditorTrimmer trimmer;

  TrimAction(PTEditorTrimmer trimmer) {
    this.trimmer = trimmer;
  }

  public final void actionPerformed(ActionEvent event) {
    trimmer.trim();
  }
}
