package com.talvitec.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class LayoutBuilderTest {

	static class Base extends JPanel {
		private JButton ok;
		boolean done;
		AbstractAction okAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				done = true;
			}
		};
	}

	static class Pane extends Base {
		private JTextArea text;
	}

	@Test
	void bindsPrivateAndInheritedFieldsAndActions() {
		Pane pane = new Pane();
		new LayoutBuilder(pane).insert("com/talvitec/gui/LayoutBuilderTest.xml", pane);
		assertTrue(pane.getLayout() instanceof BorderLayout);
		JScrollPane scroll = (JScrollPane) ((BorderLayout) pane.getLayout())
				.getLayoutComponent(BorderLayout.CENTER);
		assertSame(pane.text, scroll.getViewport().getView());
		assertEquals(3, pane.text.getRows());
		assertFalse(pane.text.isEditable());
		JButton ok = ((Base) pane).ok;
		assertSame(pane.okAction, ok.getAction());
		assertEquals("OK", ok.getText());
		ok.doClick();
		assertTrue(pane.done);

		// A layout whose owner lacks a named field cannot be built.
		assertThrows(IllegalArgumentException.class, () -> new LayoutBuilder(new Object())
				.render("com/talvitec/gui/LayoutBuilderTest.xml"));
	}
}
