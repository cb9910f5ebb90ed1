/*
 * Exercises the system editor tab inside a SystemInspector built directly on the event thread; no
 * server is started. The tests share one window, its PTEditorTrimmer and the selectedElement
 * pointer. The tree, the canvas and the tests all select through that pointer. Before each test
 * newSystem gives a fresh document, and its template is painted so the view's transform is
 * current. The mouse helpers map model coordinates through that transform and send events straight
 * to the view. Actions that open a modal dialog go through later, and dialog answers them.
 */
package com.talvitec.gui.editor;

import static com.talvitec.gui.GuiTestSupport.dialog;
import static com.talvitec.gui.GuiTestSupport.edt;
import static com.talvitec.gui.GuiTestSupport.find;
import static com.talvitec.gui.GuiTestSupport.later;
import static com.talvitec.gui.GuiTestSupport.named;
import static com.talvitec.gui.GuiTestSupport.popupItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitec.engine.LexicalAnalyser;
import com.talvitec.engine.Problem;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.ToggleAction;
import com.talvitec.gui.tree.DomTree;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Template;
import com.talvitec.syntax.core.ParseError;
import com.talvitec.util.ObservablePointer;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.text.Segment;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.syntax.jedit.JEditTextArea;
import org.syntax.jedit.tokenmarker.Token;

/**
 * The editing jobs of the system editor tab, in the main window as SystemInspector builds it, done
 * as a user does them: through the tree, the canvas's mouse events, the dialogs, popups and the
 * text editor.
 */
class PTEditorTrimmerTest {
	private static SystemInspector inspector;
	private static PTEditorTrimmer trimmer;
	private static ObservablePointer<Element> selected;
	private Document doc;
	private Template template;
	private Location initial;

	@BeforeAll
	static void start() throws Exception {
		inspector = edt(() -> {
			SystemInspector window = new SystemInspector();
			window.setSize(1000, 750);
			window.setVisible(true);
			return window;
		});
		trimmer = find(inspector, PTEditorTrimmer.class).get(0);
		// Setting this pointer changes what the tree and the canvas show, as the template test
		// does.
		selected = trimmer.selectedElement;
	}

	@AfterAll
	static void stop() throws Exception {
		edt(() -> inspector.dispose());
		inspector.getEngine().kill();
	}

	/** Each job starts from the new system, with its template on the canvas. */
	@BeforeEach
	void open() throws Exception {
		edt(() -> inspector.newSystem());
		doc = inspector.getDocument();
		template = doc.getTemplates();
		initial = (Location) template.getFirst();
		// Painting now makes the view draw the new template before any point is mapped through its
		// transform.
		edt(() -> trimmer.control.view.paintImmediately(trimmer.control.view.getVisibleRect()));
	}

	@Test
	void declarationsAreTypedAndHighlighted() throws Exception {
		JEditTextArea text = find(trimmer, JEditTextArea.class).get(0);
		// Row 1 is the global declaration, which loads the default text into the editor.
		edt(() -> find(trimmer, DomTree.class).get(0).setSelectionRow(1));
		assertSame(doc.getProperty("declaration"), selected.get());
		assertEquals("// Place global declarations here.", text.getText());
		edt(() -> text.setText("int x;"));
		Segment line = new Segment();
		text.getLineText(0, line);
		// markTokens returns the first token of the line; "int" is expected to be marked KEYWORD3.
		assertEquals(Token.KEYWORD3, text.getTokenMarker().markTokens(line, 0).id);

		edt(() -> find(trimmer, DomTree.class).get(0).setSelectionRow(2));
		assertSame(template, selected.get());
		assertSame(template, trimmer.control.currentTemplate);
		// Choosing the template moves the typed text from the editor into the document.
		assertEquals("int x;", doc.getPropertyValue("declaration"));
	}

	@Test
	void locationsEdgesAndNailsAreDrawnMovedDeletedAndUndone() throws Exception {
		// Index 0 is select, 1 location, 2 edge and 3 nail, as the asserts below rely on.
		Action[] tools = trimmer.getActions().toArray(new Action[0]);
		assertEquals("locationToolAction", tools[1].getValue(Action.ACTION_COMMAND_KEY));
		edt(() -> tools[1].actionPerformed(null));
		assertEquals(Boolean.TRUE, tools[1].getValue(ToggleAction.SELECTED_KEY));
		click(96, 96, InputEvent.BUTTON1_DOWN_MASK);
		// The new location goes at the front of the template, ahead of the initial one.
		Location added = (Location) template.getFirst();
		assertEquals(96, added.getX());

		edt(() -> tools[2].actionPerformed(null));
		// An edge from the new location, with a click on empty space at (96,0) that adds a nail,
		// ending on the initial location at (0,0): one nail.
		click(96, 96, InputEvent.BUTTON1_DOWN_MASK);
		click(96, 0, InputEvent.BUTTON1_DOWN_MASK);
		click(0, 0, InputEvent.BUTTON1_DOWN_MASK);
		Edge edge = (Edge) template.getLast();
		assertSame(initial, edge.getTarget());
		assertEquals(1, count(edge));

		edt(() -> tools[3].actionPerformed(null));
		// (48,0) lies on the segment from the nail to the initial location, so a second nail is
		// added.
		click(48, 0, InputEvent.BUTTON1_DOWN_MASK);
		assertEquals(2, count(edge));
		// The nail tool being idle lets the middle button pick the tool by what is under it.
		click(-96, -96, InputEvent.BUTTON2_DOWN_MASK);
		// The spot is empty, so the middle button adds a location: two locations become three,
		// plus the edge, making four children.
		assertEquals(4, count(template));

		edt(() -> tools[0].actionPerformed(null));
		mouse(MouseEvent.MOUSE_PRESSED, 96, 96, InputEvent.BUTTON1_DOWN_MASK, 1);
		mouse(MouseEvent.MOUSE_DRAGGED, 160, 128, InputEvent.BUTTON1_DOWN_MASK, 1);
		mouse(MouseEvent.MOUSE_RELEASED, 160, 128, InputEvent.BUTTON1_DOWN_MASK, 1);
		assertEquals(160, added.getX());
		// Deleting the dragged location also deletes the edge that starts there, leaving 2 of the
		// 4.
		edt(() -> trimmer.control.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0))
				.actionPerformed(new ActionEvent(trimmer.control, 0, "Delete")));
		assertEquals(2, count(template));

		edt(() -> doc.undo());
		// The first Undo restores the deleted location and its edge, the second takes back the
		// drag.
		assertSame(edge, template.getLast());
		edt(() -> doc.undo());
		assertEquals(96, added.getX());
		edt(() -> doc.redo());
		assertEquals(160, added.getX());
		// Choosing the template again drops the canvas's own tool for the select tool.
		edt(() -> tools[1].actionPerformed(null));
		// Setting the template, even the same one, resets the tool to select.
		edt(() -> trimmer.control.setTemplate(template));
		assertEquals(Boolean.TRUE, tools[0].getValue(ToggleAction.SELECTED_KEY));
		assertEquals(Boolean.FALSE, tools[1].getValue(ToggleAction.SELECTED_KEY));
	}

	@Test
	void selfLoopGoesWithItsLastNail() throws Exception {
		Edge loop = template.createEdge();
		edt(() -> {
			loop.setSource(initial);
			loop.setTarget(initial);
			Node nail = loop.createNail();
			nail.setProperty("x", 64);
			// One nail at (64,0); the loop is inserted after the initial location.
			loop.insert(null, nail);
			template.insert(initial, loop);
		});
		click(64, 0, InputEvent.BUTTON1_DOWN_MASK);
		edt(() -> trimmer.control.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0))
				.actionPerformed(new ActionEvent(trimmer.control, 0, "Delete")));
		// Deleting the only nail removes the self-loop too, so the initial location is last again.
		assertSame(initial, template.getLast());
	}

	@Test
	void locationDialogEditsNameInvariantAndFlags() throws Exception {
		// The double-click opens a modal dialog, so it is queued for dialog to answer.
		later(() -> doubleClick(0, 0));
		dialog(d -> {
			named(d, "nameControl", JTextField.class).setText(" start ");
			named(d, "invariantControl", JTextArea.class).setText("x <= 5");
			named(d, "urgentCheckbox", JCheckBox.class).setSelected(true);
			named(d, "commitCheckbox", JCheckBox.class).setSelected(true);
			named(d, "okTextButton", AbstractButton.class).doClick();
		});
		assertEquals("start", initial.getPropertyValue("name"));
		assertEquals("x <= 5", initial.getPropertyValue("invariant"));
		// Both boxes were ticked, but only committed is kept; init is untouched.
		assertTrue(initial.hasFlag("committed") && !initial.hasFlag("urgent") && initial.hasFlag("init"));
		edt(() -> doc.undo());
		// One Undo restores the name and the flags together.
		assertEquals("", initial.getPropertyValue("name"));
		assertFalse(initial.hasFlag("committed"));
	}

	@Test
	void edgeDialogsEditGuardSynchronisationAndAssignment() throws Exception {
		Location target = template.createLocation();
		Edge edge = template.createEdge();
		edt(() -> {
			target.setProperty("x", 192);
			template.insert(initial, target);
			edge.setSource(initial);
			edge.setTarget(target);
			template.insert(target, edge);
		});
		// (96,0) is the middle of the edge from (0,0) to (192,0).
		later(() -> doubleClick(96, 0));
		dialog(d -> {
			// The three areas are guard, synchronisation and assignment, in that order.
			List<JTextArea> areas = find(d, JTextArea.class);
			areas.get(0).setText("x > 2");
			areas.get(1).setText("go!");
			areas.get(2).setText("x = 0");
			named(d, "okTextButton", AbstractButton.class).doClick();
		});
		assertEquals("x > 2 go! x = 0", edge.getPropertyValue("guard") + " "
				+ edge.getPropertyValue("synchronisation") + " " + edge.getPropertyValue("assignment"));
		// Painting places the new labels, so the guard label's position can be read.
		edt(() -> trimmer.control.view.paintImmediately(trimmer.control.view.getVisibleRect()));
		int x = edge.getProperty("guard").getX(), y = edge.getProperty("guard").getY();
		// Double-clicking the label itself opens a dialog with a single text area.
		later(() -> doubleClick(x + 5, y + 5));
		dialog(d -> {
			find(d, JTextArea.class).get(0).setText("x > 3");
			named(d, "okTextButton", AbstractButton.class).doClick();
		});
		assertEquals("x > 3", edge.getPropertyValue("guard"));
		edt(() -> doc.undo());
		assertEquals("x > 2", edge.getPropertyValue("guard"));
		edt(() -> doc.undo());
		// The second Undo removes the guard the first dialog added, leaving no local property.
		assertNull(edge.getLocalProperty("guard"));
	}

	@Test
	void popupColoursALabelAndSetsAFlag() throws Exception {
		edt(() -> initial.setProperty("name", "start").setProperty("y", -30));
		// With the location moved to y = -30, (5,-25) lies over its name label.
		popup(5, -25, "Red");
		assertEquals(Color.RED, initial.getProperty("name").getPropertyValue("color"));
		popup(0, 0, "Urgent");
		assertTrue(initial.hasFlag("urgent"));
		edt(() -> doc.undo());
		assertFalse(initial.hasFlag("urgent"));
		edt(() -> doc.undo());
		// Undo restores the colour the label had before Red.
		assertEquals(new Color(49, 101, 140), initial.getProperty("name").getPropertyValue("color"));
		// A popup shown on release, over the selected location, leaves no reselection pending
		// for the next click, which here clears the selection.
		click(0, 0, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_PRESSED, 0, 0, InputEvent.BUTTON3_DOWN_MASK, 1);
		edt(() -> {
			// The release carries the popup flag, as on platforms that show popups on release.
			dispatch(MouseEvent.MOUSE_RELEASED, 0, 0, InputEvent.BUTTON3_DOWN_MASK, 1, true);
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		click(-96, -96, InputEvent.BUTTON1_DOWN_MASK);
		edt(() -> trimmer.control.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0))
				.actionPerformed(new ActionEvent(trimmer.control, 0, "Delete")));
		// The empty-space click cleared the selection, so Delete removed nothing.
		assertSame(initial, template.getFirst());
		popup(0, 0, "Delete");
		assertNull(template.getFirst());
	}

	@Test
	void templatesAreAddedAndRenamed() throws Exception {
		edt(() -> trimmer.addTemplate());
		// The added template follows the first and takes the next free name.
		Template added = (Template) template.getNext();
		assertEquals("Template1", added.getPropertyValue("name"));
		assertSame(added, selected.get());

		// The first DomTextField is the template name; postActionEvent commits the text typed into
		// it.
		JTextField name = find(trimmer, DomTextField.class).get(0);
		edt(() -> {
			name.setText("Sender");
			name.postActionEvent();
		});
		assertEquals("Sender", added.getPropertyValue("name"));
		DomTree tree = find(trimmer, DomTree.class).get(0);
		// Renaming through the tree model's valueForPathChanged is a second way to rename.
		edt(() -> tree.getModel().valueForPathChanged(tree.getSelectionPath(), "Receiver"));
		assertEquals("Receiver", added.getPropertyValue("name"));
		edt(() -> doc.undo());
		// The name field follows the undone rename back to "Sender".
		assertEquals("Sender", name.getText());

		// Going back to the first template draws it again.
		edt(() -> selected.set(template));
		// Only the initial location is drawn.
		assertEquals(1, trimmer.control.view.getEntryCount());
	}

	@Test
	void engineProblemsAreUnderlinedListedAndSelectable() throws Exception {
		// The invariant spans two lines, so the warning's range crosses the line break.
		edt(() -> initial.setProperty("invariant", "x <\n= y").setProperty("y", 20));
		Vector<Problem> problems = new Vector<Problem>();
		problems.add(problem("error", "/nta/declaration", "1 4 1 9"));
		problems.add(problem("warning", "/nta/template[1]/location[1]/label[@kind=\"invariant\"]", "1 3 2 1"));
		edt(() -> selected.set(doc.getProperty("declaration")));
		// setProblems lists each problem and puts a ParseError on the label it points to.
		edt(() -> trimmer.setProblems(problems));

		JTable table = find(trimmer, JTable.class).get(0);
		assertEquals(2, table.getRowCount());
		ParseError error = (ParseError) ((Vector) doc.getProperty("declaration").getPropertyValue("errors")).get(0);
		// The asserts take begin as column minus one and end as the last column's offset plus one:
		// "1 4 1 9" gives 3 and 9.
		assertEquals("3 9 bad", error.begin() + " " + error.end() + " " + error.getMessage().trim());
		error = (ParseError) ((Vector) initial.getProperty("invariant").getPropertyValue("errors")).get(0);
		assertEquals("2 5", error.begin() + " " + error.end());
		// With problems listed, the divider moves up so the table shows.
		assertTrue(trimmer.mainSplit.getDividerLocation() < trimmer.mainSplit.getMaximumDividerLocation());

		edt(() -> table.setRowSelectionInterval(1, 1));
		// Row 1 is the invariant warning, so the template that holds the label is selected.
		assertSame(template, selected.get());
		edt(() -> trimmer.control.view.paintImmediately(trimmer.control.view.getVisibleRect()));
		// Model point (3,25) lies over the invariant label of the location at y = 20.
		Point2D p = trimmer.control.view.getTransform().transform(new Point2D.Double(3, 25), null);
		assertEquals("<html>bad<br>", trimmer.control.getToolTipText(new MouseEvent(trimmer.control.view,
				MouseEvent.MOUSE_MOVED, 0, 0, (int) p.getX(), (int) p.getY(), 0, false)));
		edt(() -> trimmer.setProblems(new Vector<Problem>()));
		assertEquals(0, table.getRowCount());
		// An empty list clears the table and the errors on the labels.
		assertNull(initial.getProperty("invariant").getPropertyValue("errors"));
	}

	private Problem problem(String type, String path, String position) throws Exception {
		// The text follows the engine's reply form: type, path and position lines, the message,
		// and a lone dot line that ends it.
		LexicalAnalyser lex = new LexicalAnalyser(new ByteArrayInputStream(
				(type + "\n" + path + "\n" + position + "\nbad\n.\n").getBytes()));
		// The first token, the type word, is read before Problem takes over the analyser.
		lex.nextToken();
		return new Problem(doc, lex);
	}

	// ---- helpers: mouse events at model coordinates

	private void mouse(int id, double x, double y, int modifiers, int clicks) throws Exception {
		edt(() -> dispatch(id, x, y, modifiers, clicks, false));
	}

	private void dispatch(int id, double x, double y, int modifiers, int clicks, boolean popup) {
		Point2D p = trimmer.control.view.getTransform().transform(new Point2D.Double(x, y), null);
		// The highest button in the mask wins: BUTTON3 over BUTTON2 over BUTTON1.
		int button = (modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0 ? MouseEvent.BUTTON3
				: (modifiers & InputEvent.BUTTON2_DOWN_MASK) != 0 ? MouseEvent.BUTTON2 : MouseEvent.BUTTON1;
		// Sent to the view directly, so callers must already be on the event thread.
		trimmer.control.view.dispatchEvent(new MouseEvent(trimmer.control.view, id, System.currentTimeMillis(),
				modifiers, (int) p.getX(), (int) p.getY(), clicks, popup, button));
	}

	private void click(double x, double y, int modifiers) throws Exception {
		// Each event runs in its own edt call, so work queued by one event runs before the next is
		// sent.
		mouse(MouseEvent.MOUSE_PRESSED, x, y, modifiers, 1);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, modifiers, 1);
		mouse(MouseEvent.MOUSE_CLICKED, x, y, modifiers, 1);
	}

	/**
	 * Not wrapped in edt, because it is queued with later when it opens a dialog.
	 */
	private void doubleClick(double x, double y) {
		int b = InputEvent.BUTTON1_DOWN_MASK;
		for (int clicks = 1; clicks <= 2; clicks++) {
			// The second round carries click count 2, which makes it a double-click.
			dispatch(MouseEvent.MOUSE_PRESSED, x, y, b, clicks, false);
			dispatch(MouseEvent.MOUSE_RELEASED, x, y, b, clicks, false);
			dispatch(MouseEvent.MOUSE_CLICKED, x, y, b, clicks, false);
		}
	}

	/** Right-clicks at the model point and chooses the item of that text from the popup. */
	private void popup(double x, double y, String item) throws Exception {
		// The press carries the popup flag, so the popup opens; the item is then taken from the
		// menu that is open, and clearing the path closes it.
		edt(() -> dispatch(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON3_DOWN_MASK, 1, true));
		edt(() -> {
			popupItem(item).doClick();
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
	}

	private static int count(Node parent) {
		// Counts only direct children: nails for an edge, locations and edges for a template.
		int n = 0;
		for (Node node = parent.getFirst(); node != null; node = node.getNext())
			n++;
		return n;
	}
}
