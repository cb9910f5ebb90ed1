/*
 * Runnable that passes its stored element to the trimmer's control as a Template. The element must
 * be a Template, or run throws ClassCastException.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Template;

final class TemplateUpdateTask implements Runnable {
  private PTEditorTrimmer trimmer;
  private Element element;

  TemplateUpdateTask(PTEditorTrimmer trimmer, Element element) {
    this.trimmer = trimmer;
    this.element = element;
  }

  public final void run() {
    this.trimmer.control.setTemplate((Template)this.element);
  }
}
