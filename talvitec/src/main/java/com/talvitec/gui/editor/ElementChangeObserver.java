package com.talvitec.gui.editor;

import com.talvitec.model.core2.Element;

import java.util.Observable;
import java.util.Observer;

final class ElementChangeObserver implements Observer {
  private PTEditorTrimmer trimmer;

  ElementChangeObserver(PTEditorTrimmer trimmer) {
    this.trimmer = trimmer;
  }

  public final void update(Observable observable, Object arg) {
    // Expects the observable to pass the previously selected Element as its argument.
    this.trimmer.elementChanged((Element)arg);
  }
}
