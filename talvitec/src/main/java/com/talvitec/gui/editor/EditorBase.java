/*
 * Base for modal dialogs that edit one model element. The constructor builds the layout from an
 * XML file through LayoutBuilder, which must have set okTextButton, cancelTextButton and
 * editorPanel before they are wired up below. OK and Cancel run OkTextAction and CancelTextAction,
 * and Escape is mapped to cancel. Closing the window is left to EditorWindowListener. Subclasses
 * read values with getStringProperty and build commands with createSetCommand and
 * createPositionedCommand, which places a property relative to the element's own position.
 */
package com.talvitec.gui.editor;

import com.talvitec.gui.LayoutBuilder;
import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.CompoundCommand;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.SetPropertyCommand;
import com.talvitec.model.core2.SetPropertyWithPositionCommand;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class EditorBase extends JDialog {
  protected Element element;
  protected JPanel editorPanel;
  JButton okTextButton;
  JButton cancelTextButton;
  private Action okAction;
  private Action cancelAction;

  public EditorBase(JFrame owner, Element element, String title, String xmlFile) {
    super(owner, title, true);
    this.okAction = new OkTextAction(this, "ok");
    this.cancelAction = new CancelTextAction(this, "cancel");
    LayoutBuilder layout = new LayoutBuilder(this);
    try {
      layout.insert(xmlFile, this);
    } catch (Exception e) {
      // Any layout failure is rethrown unchecked, so no dialog is constructed when the XML cannot
      // be applied.
      throw new RuntimeException(e);
    }
    this.element = element;
    this.okTextButton.addActionListener(this.okAction);
    this.cancelTextButton.addActionListener(this.cancelAction);
    this.getRootPane().setDefaultButton(this.okTextButton);
    // Escape triggers cancel anywhere in the focused window.
    this.editorPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), this.cancelAction);
    // The action object itself serves as the action-map key, matching the value stored in the
    // input map above.
    this.editorPanel.getActionMap().put(this.cancelAction, this.cancelAction);
    this.addWindowListener(new EditorWindowListener(this));
    // Closing the window is left to the EditorWindowListener.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
  }

  protected void closeEditor() {
    this.dispose();
  }

  protected final Document getDocument() {
    return this.element.getDocument();
  }

  protected int getElementX() {
    return this.element.getX();
  }

  protected int getElementY() {
    return this.element.getY();
  }

  protected final String getStringProperty(String name) {
    String value = (String)this.element.getPropertyValue(name);
    // A missing value becomes an empty string, so callers can pass it straight to text controls.
    return value == null ? "" : value;
  }

  protected final Command createSetCommand(String property, Object value) {
    return new SetPropertyCommand(this.element, property, value);
  }

  protected final Command createPositionedCommand(String property, String value, int x, int y) {
    // An empty string is stored as null, which clears the property instead of saving blank text.
    if (value.length() == 0) {
      value = null;
    }

    // Offsets are relative to the element: an element at (100, 50) with offset (-10, -30) gives
    // the position (90, 20).
    int eX = this.getElementX() + x;
    int eY = this.getElementY() + y;
    Property p = this.element.getLocalProperty(property);
    // When the property already exists locally, its errors entry is cleared in the same compound
    // command that sets the new value.
    if (p == null) {
      return new SetPropertyWithPositionCommand(this.element, property, value, eX, eY);
    } else {
      Command[] cmds = new Command[] {
        new SetPropertyCommand(p, "errors", null),
        new SetPropertyWithPositionCommand(this.element, property, value, eX, eY)
      };
      return new CompoundCommand(cmds);
    }
  }

  protected static void allowTabInsertion(JComponent c) {
    // Tab is added to forward traversal, shift Tab to backward traversal, and control Tab is
    // removed from forward traversal. Control Tab is then bound to the action name insert-tab.
    Set keys = new HashSet<>(c.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
    keys.add(KeyStroke.getKeyStroke("TAB"));
    keys.remove(KeyStroke.getKeyStroke("control TAB"));
    c.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, keys);
    keys = new HashSet<>(c.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
    keys.add(KeyStroke.getKeyStroke("shift TAB"));
    c.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, keys);
    c.getInputMap().put(KeyStroke.getKeyStroke("control TAB"), "insert-tab");
  }
}
