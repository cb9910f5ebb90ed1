package com.talvitec.gui.editor;

import com.talvitec.model.core2.Element;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Editor dialog for a one-line label, such as a location name.
 */
public class LineEditor extends EditorBase {
	private String property;
	JTextComponent text;

	public LineEditor(JFrame owner, Element parent, String title, String property) {
		this(owner, parent, title, property, new JTextField(30));
	}

	/**
	 * Edits the label in text; a text area is shown in a scroll pane.
	 */
	LineEditor(JFrame owner, Element parent, String title, String property, JTextComponent text) {
		super(owner, parent, title, "xml/Editor.xml");
		this.property = property;
		this.text = text;
		text.setText(getStringProperty(property));
		editorPanel.add(text instanceof JTextArea ? new JScrollPane(text) : text);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * The label exists (it was clicked), so it keeps its position and the offset is unused.
	 */
	protected void closeEditor() {
		getDocument().execute(createPositionedCommand(property, text.getText().trim(), 0, 0));
		dispose();
	}
}
