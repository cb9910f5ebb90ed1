/*
 * Modal dialog that edits a location element's name, invariant, init, urgent and committed flags,
 * and comments. Its layout comes from xml/LocationEditor.xml. The controls are filled from the
 * element when the dialog opens. closeEditor writes every value back in one batch of commands to
 * the element's document and then disposes the dialog.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Element;

import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class LocationEditor extends EditorBase {
  private static ResourceBundle locale = ResourceBundle.getBundle("locale.Editor");
  private JTextField nameControl;
  private JTextArea invariantControl;
  private JCheckBox initialCheckbox;
  JCheckBox urgentCheckbox;
  JCheckBox commitCheckbox;
  private JTextArea comments;

  public LocationEditor(JFrame owner, Element element) {
    this(owner, element, locale.getString("le_title"));
  }

  private LocationEditor(JFrame owner, Element element, String title) {
    super(owner, element, title, "xml/LocationEditor.xml");
    // This must run after the super call, since the controls only exist once the layout has been
    // built.
    EditorBase.allowTabInsertion(this.invariantControl);
    EditorBase.allowTabInsertion(this.comments);
    this.nameControl.setText(this.getStringProperty("name"));
    this.invariantControl.setText(this.getStringProperty("invariant"));
    this.initialCheckbox.setSelected(element.hasFlag("init"));
    this.urgentCheckbox.setSelected(element.hasFlag("urgent"));
    this.commitCheckbox.setSelected(element.hasFlag("committed"));
    this.comments.setText(this.getStringProperty("comments"));
    this.urgentCheckbox.addItemListener(new UrgentItemListener(this));
    this.commitCheckbox.addItemListener(new CommitItemListener(this));
    this.pack();
    this.setLocationRelativeTo(owner);
  }

  @Override
  public final void closeEditor() {
	// The name is offset by (-10, -30) and the invariant by (-10, 15) from the element. Both are
	// trimmed, so whitespace-only input clears the property. Trimmed comments are kept even when
	// empty.
	final Command[] commands = new Command[] {
			createPositionedCommand("name", this.nameControl.getText().trim(), -10, -30),
			createPositionedCommand("invariant", this.invariantControl.getText().trim(), -10, 15),
			createSetCommand("init", initialCheckbox.isSelected()),
			createSetCommand("urgent", urgentCheckbox.isSelected()),
			createSetCommand("committed", commitCheckbox	.isSelected()),
			createSetCommand("comments", comments.getText().trim()),
		};    
    // All six commands are passed to the document in a single execute call.
    this.getDocument().execute(commands);
    this.dispose();
  }
}
