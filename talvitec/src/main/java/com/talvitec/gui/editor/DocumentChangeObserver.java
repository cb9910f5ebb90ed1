package com.talvitec.gui.editor;

import com.talvitec.model.core2.Document;

import java.util.Observable;
import java.util.Observer;

final class DocumentChangeObserver implements Observer {
  private PTEditorTrimmer trimmer;

  DocumentChangeObserver(PTEditorTrimmer trimmer) {
    this.trimmer = trimmer;
  }

  public final void update(Observable observable, Object arg) {
    // Expects the observable to pass the previous Document as its argument.
    this.trimmer.documentChanged((Document)arg);
  }
}
