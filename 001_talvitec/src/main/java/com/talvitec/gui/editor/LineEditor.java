package com.talvitec.gui.editor;

import com.talvitec.model.core2.Element;

import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Editor dialog for a one-line label, such as a location name.
 */
public class LineEditor extends EditorBase {
	private String property;
	private JTextField textField;

	public LineEditor(JFrame owner, Element parent, String title, String property) {
		super(owner, parent, title, "xml/Editor.xml");
		this.property = property;
		textField = new JTextField(getStringProperty(property), 30);
		editorPanel.add(textField);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * The label exists (it was clicked), so it keeps its position and the offset is unused.
	 */
	protected void closeEditor() {
		getDocument().execute(createPositionedCommand(property, textField.getText().trim(), 0, 0));
		dispose();
	}
}
