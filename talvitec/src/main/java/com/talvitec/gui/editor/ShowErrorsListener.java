package com.talvitec.gui.editor;

import com.talvitec.gui.Main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import com.talvitec.syntax.core.ParseError;

final class ShowErrorsListener implements ActionListener {
  private DomTextField textField;

  ShowErrorsListener(DomTextField textField) {
    this.textField = textField;
  }

  public final void actionPerformed(ActionEvent event) {
    // Errors are stored under the errors key of the bound property. Each is listed as start, end
    // and message, e.g. "3 - 7:   message".
    Vector errors = (Vector)this.textField.element.getProperty(this.textField.propertyName).getPropertyValue("errors");
    StringBuffer buffer = new StringBuffer();
    buffer.append("ParseErrors:\n");

    for(int i = 0; errors != null && i < errors.size(); ++i) {
      ParseError parseError = (ParseError)errors.get(i);
      buffer.append(parseError.begin() + " - " + parseError.end() + ":   " + parseError.getMessage() + "\n");
    }

    Main.showMessage(buffer.toString());
  }
}
