/*
 * Text field bound to one named property of a model element. setElement attaches the field to an
 * element, shows the property's value and listens for changes. Edits go back through the element's
 * document as a SetPropertyCommand, either when Enter fires the action listener or when
 * updateElement is called directly. A right-click popup offers a "Show error(s)" item.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.SetPropertyCommand;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class DomTextField extends JTextField {
  private EventListener elementListener;
  private Document document;
  Element element;
  String propertyName;
  JPopupMenu popupMenu;
  private JMenuItem showErrorsItem;

  public DomTextField() {
    elementListener = new DomTextElementListener(this);
    addFocusListener(new DomTextFocusListener(this));
    popupMenu = new JPopupMenu();
    showErrorsItem = new JMenuItem("Show error(s)");
    showErrorsItem.addActionListener(new ShowErrorsListener(this));
    popupMenu.add(showErrorsItem);
    addMouseListener(new PopupMouseListener(this));
    addActionListener(new UpdateElementListener(this));
  }

  public void setElement(Document document, Element element, String propertyName) {
    // Flushes the current text to the previously bound element before switching, so text that was
    // typed but not committed is written to the old element.
    updateElement();
    if (this.element != null)
      this.element.getProperty(this.propertyName).removeListener(elementListener);
    this.document = document;
    this.element = element;
    this.propertyName = propertyName;
    if (this.element != null) {
      // When the property is not local yet, it is first set to an empty string on this element,
      // before a listener is attached and its value is read.
      if (!this.element.isPropertyLocal(this.propertyName))
        this.element.setProperty(this.propertyName, "");
      this.element.getProperty(this.propertyName).addListener(elementListener);
      setText(this.element.getPropertyValue(this.propertyName).toString());
    }
  }

  public void updateElement() {
    if (element != null) {
      String text = getText();
      // A command is issued only when the text differs from the stored value, so unchanged text
      // produces no command.
      if (!text.equals(element.getPropertyValue(propertyName)))
        document.execute(new SetPropertyCommand(element, propertyName, text));
    }
  }
}
