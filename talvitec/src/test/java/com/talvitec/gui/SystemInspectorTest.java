/*
 * Drives the one main window that Main.main opens, shared by every test, so each test begins with
 * newSystem and an empty message list. Actions that open a modal dialog or chooser are queued with
 * later, and dialog answers them from the test thread; actions that open none are clicked inside
 * edt. Reporter messages land in the shared messages list, which tests check by index, so their
 * order within a test matters. Window toggles that a test switches off, such as grid and snap, are
 * switched back on before it ends.
 */
package com.talvitec.gui;

import static com.talvitec.gui.GuiTestSupport.button;
import static com.talvitec.gui.GuiTestSupport.choose;
import static com.talvitec.gui.GuiTestSupport.close;
import static com.talvitec.gui.GuiTestSupport.dialog;
import static com.talvitec.gui.GuiTestSupport.edt;
import static com.talvitec.gui.GuiTestSupport.find;
import static com.talvitec.gui.GuiTestSupport.later;
import static com.talvitec.gui.GuiTestSupport.named;
import static com.talvitec.gui.GuiTestSupport.startServer;
import static com.talvitec.gui.GuiTestSupport.status;
import static com.talvitec.gui.GuiTestSupport.toggle;
import static com.talvitec.gui.GuiTestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitec.gui.canvas.TemplateView;
import com.talvitec.gui.editor.PTEditorControl;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Template;
import com.talvitec.util.error.DialogError;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.syntax.jedit.JEditTextArea;

/**
 * The main window's jobs, done through its menus and toolbar on the window that Main.main opens,
 * against the stand-in server running in this JVM on a loopback port. Error messages and Yes/No
 * questions go to a recorder put in place of Main's reporters. Exit ends the JVM, so it is left out.
 */
@Timeout(120)
class SystemInspectorTest {
	/**
	 * The global declaration "int x = ;" fails the syntax check; one template T has a single
	 * initial location. With the declaration replaced it also serves as a valid project model.
	 */
	private static final String BAD = "<nta><declaration>int x = ;</declaration><template><name>T</name>"
			+ "<location id=\"a\" x=\"0\" y=\"0\"/><init ref=\"a\"/></template>"
			+ "<instantiation></instantiation><system>system T;</system></nta>";

	/**
	 * Three templates for the import chooser; its rows 0 and 2 are Alpha and Gamma.
	 */
	private static final String THREE = "<nta><declaration></declaration>"
			+ "<template><name>Alpha</name><location id=\"a\" x=\"0\" y=\"0\"/><init ref=\"a\"/></template>"
			+ "<template><name>Beta</name><location id=\"b\" x=\"0\" y=\"0\"/><init ref=\"b\"/></template>"
			+ "<template><name>Gamma</name><location id=\"c\" x=\"0\" y=\"0\"/><init ref=\"c\"/></template>"
			+ "<instantiation></instantiation><system>system Alpha;</system></nta>";

	/**
	 * Kept so the connection status line can be matched exactly.
	 */
	private static int port;
	private static SystemInspector inspector;
	/**
	 * Runs at class initialisation, before start swaps in the recorder, so these are Main's own
	 * reporters; stop puts them back.
	 */
	private static DialogError[] reporters = { Main.infoError, Main.choiceError, Main.warning };

	/** What Main's reporters were told, and the answer a question gets. */
	private static List<String> messages = new Vector<String>();
	/**
	 * Returned to every question; false refuses, as in the overwrite question.
	 */
	private static boolean answer;

	/**
	 * JUnit gives each test a fresh directory, so saved files never carry over.
	 */
	@TempDir
	File dir;

	@BeforeAll
	static void start() throws Exception {
		port = startServer();
		// One recorder stands in for all three reporters. It writes to a Vector, whose methods are
		// synchronized, because messages arrive on the event thread while tests read them.
		Main.infoError = Main.choiceError = Main.warning = new DialogError("", 0) {
			public boolean errorMessage(String msg) {
				messages.add(msg);
				return answer;
			}
		};
		Main.main(new String[] { "-serverOnly", "true", "-serverPort", "" + port });
		// If more than one SystemInspector is showing, the last one found is kept.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof SystemInspector && frame.isShowing()) {
				inspector = (SystemInspector) frame;
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// close also closes the server socket that startServer opened.
		close(inspector);
		Main.infoError = reporters[0];
		Main.choiceError = reporters[1];
		Main.warning = reporters[2];
	}

	@BeforeEach
	void newSystem() throws Exception {
		// The messages are cleared afterwards, so each test counts only what its own steps
		// reported.
		edt(() -> inspector.newSystem());
		messages.clear();
	}

	@Test
	void savesAsXmlAndXtaAndOpensEveryFormatBack() throws Exception {
		// The first child of the first template is its initial location; x = 160 checks that the
		// .ugi file keeps positions.
		edt(() -> inspector.getDocument().getTemplates().getFirst().setProperty("x", 160));
		// Save As opens a modal chooser, so the click is queued and dialog answers the chooser
		// from this thread.
		later(() -> menuItem("Save System As...").doClick());
		dialog(d -> choose(d, new File(dir, "net")));
		// The chosen name had no extension, and the system was saved as net.xml.
		assertEquals(new File(dir, "net.xml").getPath() + " - TALVITEC", title());
		File xta = new File(dir, "net.xta");
		later(() -> menuItem("Save System As...").doClick());
		dialog(d -> choose(d, xta));
		// Saving as .xta also writes the graphics file net.ugi beside it.
		assertTrue(new File(dir, "net.ugi").isFile());
		assertEquals(xta.getPath() + " - TALVITEC", title());
		answer = false;
		later(() -> menuItem("Save System As...").doClick());
		dialog(d -> choose(d, xta));
		// With answer false, the question is refused and nothing is overwritten.
		assertEquals(List.of("Overwrite net.xta?"), messages);
		// Save writes the file it has without asking.
		edt(() -> inspector.getDocument().setProperty("declaration", "int n;"));
		edt(() -> toolbar("Save").doClick());
		assertTrue(Files.readString(xta.toPath()).startsWith("int n;"));

		open(xta);
		assertEquals("int n;", inspector.getDocument().getPropertyValue("declaration"));
		assertEquals(160, inspector.getDocument().getTemplates().getFirst().getX());
		new File(dir, "net.ugi").delete();
		open(xta);
		// Index 1, because index 0 holds the overwrite question; without the .ugi file the saved
		// position is lost.
		assertTrue(messages.get(1).startsWith("Graphics information file (the .ugi-file) not"));
		assertNotEquals(160, inspector.getDocument().getTemplates().getFirst().getX());
		File ta = new File(dir, "old.ta");
		Files.copy(getClass().getResourceAsStream("/com/talvitec/model/io2/old.ta"), ta.toPath());
		open(ta);
		assertEquals(List.of("P", "Q"), templates());
		// Save refuses to write a .ta file and leaves it as it was.
		long size = ta.length();
		edt(() -> toolbar("Save").doClick());
		// Index 2 is the third message: Save refused to write the .ta file.
		assertTrue(messages.get(2).contains("The file extension was not recognised"), messages.get(2));
		assertEquals(size, ta.length());
		open(new File(dir, "net.xml"));
		assertEquals(List.of("Template"), templates());
		// Opening net.xml adds no message, so the count stays at 3.
		assertEquals(3, messages.size());
	}

	@Test
	void newAndOpenAskBeforeUnsavedChangesGoAndRefuseOtherExtensions() throws Exception {
		// Kept so that New can be seen to replace the document rather than clear it.
		Document document = inspector.getDocument();
		// Adding a template leaves unsaved changes, which makes New and Open ask first.
		edt(() -> menuItem("Add Template").doClick());
		later(() -> menuItem("New System").doClick());
		// Cancel leaves the system as it was; the returned text is the question's message.
		assertEquals("The current system was not saved. Save it now?", dialog(d -> button(d, "Cancel").doClick()));
		later(() -> menuItem("New System").doClick());
		dialog(d -> button(d, "Don't save").doClick());
		assertNotSame(document, inspector.getDocument());
		assertEquals("TALVITEC", title());

		edt(() -> menuItem("Add Template").doClick());
		later(() -> menuItem("Open System...").doClick());
		// Answering Save opens a save chooser first (kept.xml) and then the open chooser, which is
		// given kept.txt.
		dialog(d -> button(d, "Save").doClick());
		File kept = new File(dir, "kept.xml");
		dialog(d -> choose(d, kept));
		dialog(d -> choose(d, new File(dir, "kept.txt")));
		// The refusal is reported after the chooser closes, so the test waits for it.
		until(() -> !messages.isEmpty());
		assertEquals(List.of("The file extension was not recognised. Only .xml, .xta and .ta files are supported."),
				messages);
		// The save went through while the open was refused, so both templates and the kept.xml
		// title remain.
		assertEquals(List.of("Template", "Template1"), templates());
		assertEquals(kept.getPath() + " - TALVITEC", title());
		// Saved, so opening asks nothing.
		open(kept);
		assertEquals(1, messages.size());
	}

	@Test
	void checkSyntaxListsProblemsAndSavingThemAsXtaWarns() throws Exception {
		// The problem table is the first JTable in the window.
		JTable problems = find(inspector, JTable.class).get(0);
		edt(() -> menuItem("Check Syntax").doClick());
		File bad = new File(dir, "bad.xml");
		Files.writeString(bad.toPath(), BAD);
		// Opening checks the syntax too.
		open(bad);
		// Opening runs the check, and the result appears later, so the test waits for the one row.
		until(() -> problems.getRowCount() == 1);
		edt(() -> menuItem("Check Syntax").doClick());
		assertEquals("syntax error: unexpected ;",
				edt(() -> ((JLabel) problems.prepareRenderer(problems.getCellRenderer(0, 1), 0, 1)).getText().trim()));
		later(() -> menuItem("Save System As...").doClick());
		dialog(d -> choose(d, new File(dir, "bad.xta")));
		until(() -> !messages.isEmpty());
		// Saving a system with syntax errors as .xta warns.
		assertTrue(messages.get(0).startsWith("The current system specification has syntax errors."));
		edt(() -> inspector.newSystem());
		edt(() -> menuItem("Check Syntax").doClick());
		// A new system has no errors, so checking again empties the table.
		until(() -> problems.getRowCount() == 0);
		// Only the xta warning was reported; opening the bad file and checking its syntax add no
		// message.
		assertEquals(1, messages.size());
	}

	@Test
	void openProjectLoadsItsQueriesAndUploadConnectsAgain() throws Exception {
		File model = new File(dir, "proj.xml");
		Files.writeString(model.toPath(), BAD.replace("int x = ;", "int x;"));
		// The .q file beside the model holds two queries; the blank line between them does not
		// count as a query.
		Files.writeString(new File(dir, "proj.q").toPath(), "E<> x == 0\n\nA[] x >= 0\n");
		later(() -> toolbar("Open").doClick());
		dialog(d -> choose(d, model));
		assertEquals(List.of("T"), templates());
		assertEquals(2, edt(() -> named(inspector.getVerifier(), "queryList", JList.class).getModel().getSize()));
		// Status lines are counted from here, because earlier tests have already added lines.
		int start = status(inspector).size();
		edt(() -> menuItem("Upload to Server").doClick());
		// Upload adds three lines: disconnect, reconnect, and the server's greeting.
		until(() -> status(inspector).size() == start + 3);
		List<String> lines = status(inspector).subList(start, start + 3);
		assertEquals("Disconnected.", lines.get(0));
		assertEquals("Established connection to server at localhost on port " + port + ".",
				lines.get(1));
		assertTrue(lines.get(2).startsWith("TALVITEC stand-in server"), lines.get(2));
	}

	@Test
	void undoRedoAndTheTemplatesMenu() throws Exception {
		// The new template becomes current, so Delete Template removes it.
		edt(() -> menuItem("Add Template").doClick());
		assertEquals(List.of("Template", "Template1"), templates());
		// The added template is the current one.
		edt(() -> menuItem("Delete Template").doClick());
		assertEquals(List.of("Template"), templates());
		edt(() -> menuItem("Undo").doClick());
		assertEquals(List.of("Template", "Template1"), templates());
		edt(() -> menuItem("Redo").doClick());
		assertEquals(List.of("Template"), templates());
		// What was just typed is the edit Undo takes back and Redo puts back.
		JEditTextArea text = find(inspector, JEditTextArea.class).get(0);
		// Row 1 of the tree is the global declaration, which shows in the text area.
		edt(() -> find(inspector, JTree.class).get(0).setSelectionRow(1));
		String typed = edt(() -> text.getText()) + "int a1;";
		edt(() -> text.setText(typed));
		edt(() -> menuItem("Undo").doClick());
		// Undo takes back only the typed text, leaving the template list as Redo left it.
		assertEquals(typed.replace("int a1;", ""), edt(() -> text.getText()));
		edt(() -> menuItem("Redo").doClick());
		assertEquals(typed, edt(() -> text.getText()));
		assertEquals(List.of("Template"), templates());

		File three = new File(dir, "three.xml");
		Files.writeString(three.toPath(), THREE);
		later(() -> menuItem("Import Templates...").doClick());
		dialog(d -> choose(d, three));
		// The second dialog is the check box list; each toggle clicks a row, choosing Alpha and
		// Gamma.
		dialog(d -> {
			toggle(d, 0);
			toggle(d, 2);
			button(d, "Ok").doClick();
		});
		// Imported templates come after the existing one, in file order.
		assertEquals(List.of("Template", "Alpha", "Gamma"), templates());
		edt(() -> menuItem("Undo").doClick());
		// One Undo removes the whole import.
		assertEquals(List.of("Template"), templates());

		File ps = new File(dir, "template.eps");
		// Row 2 selects the template, which is what the PostScript export writes.
		edt(() -> find(inspector, JTree.class).get(0).setSelectionRow(2));
		later(() -> menuItem("Save Template as PostScript...").doClick());
		dialog(d -> choose(d, ps));
		assertTrue(Files.readString(ps.toPath()).startsWith("%!PS"));
	}

	@Test
	void viewMenuAndToolbarZoomGridSnapAndTools() throws Exception {
		PTEditorControl control = find(inspector, PTEditorControl.class).get(0);
		TemplateView view = find(control, TemplateView.class).get(0);
		edt(() -> menuItem("200%").doClick());
		assertEquals(2.0, control.getZoom());
		edt(() -> toolbar("Zoom In").doClick());
		assertTrue(control.getZoom() > 2.0);
		edt(() -> menuItem("Normal Zoom").doClick());
		// Normal Zoom goes back to Main's default, not to 100%.
		assertEquals(Main.defaultEditorZoom, control.getZoom());
		edt(() -> toolbar("Zoom Out").doClick());
		assertTrue(control.getZoom() < Main.defaultEditorZoom);
		edt(() -> menuItem("50%").doClick());
		edt(() -> toolbar("Fit").doClick());
		// Fit replaces the 50% set just before, so a changed zoom shows that Fit acted.
		assertNotEquals(0.5, control.getZoom());

		int grid = view.getGridSize();
		edt(() -> menuItem("Coarser Grid").doClick());
		// Coarser doubles the grid size and Finer halves it, as the two asserts expect.
		assertEquals(2 * grid, view.getGridSize());
		edt(() -> menuItem("Finer Grid").doClick());
		assertEquals(grid, view.getGridSize());
		// Grid display and snapping start on, so these clicks switch them off.
		edt(() -> menuItem("Show Grid").doClick());
		assertFalse(control.getGridOn());
		edt(() -> menuItem("Snap to Grid").doClick());
		assertFalse(control.getSnapToGrid());
		Node location = inspector.getDocument().getTemplates().getFirst();
		edt(() -> location.setProperty("x", 37));
		edt(() -> menuItem("Align to Grid").doClick());
		// With snapping off, x = 37 stays until Align moves it onto a grid point.
		assertNotEquals(37, location.getX());
		// Switched back on because later tests share this window.
		edt(() -> {
			menuItem("Show Grid").doClick();
			menuItem("Snap to Grid").doClick();
		});

		edt(() -> toolbar("Edge").doClick());
		assertEquals(PTEditorControl.TRANSITION_TOOL, control.getToolId());
		// Edge and Select behave as a group: selecting one deselects the other.
		assertTrue(toolbar("Edge").isSelected() && !toolbar("Select").isSelected());
		edt(() -> toolbar("Select").doClick());
		assertEquals(PTEditorControl.SELECT_TOOL, control.getToolId());
	}

	@Test
	void helpOpensTheHelpSetAndAboutShowsTheVersion() throws Exception {
		edt(() -> menuItem("Help").doClick());
		// The help window is the first showing frame other than the inspector.
		Frame help = edt(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame != inspector && frame.isShowing()) {
					return frame;
				}
			}
			return null;
		});
		assertEquals("TALVITEC Help", help.getTitle());
		edt(() -> help.dispose());
		later(() -> menuItem("About").doClick());
		// The About dialog's message carries the version line; OK closes it.
		assertTrue(dialog(d -> button(d, "OK").doClick()).contains("<b>TALVITEC 3.5.3, Dec 2004</b>"));
	}

	// Helpers -------------------------------------------------------------------------------------

	/** Opens the file through File > Open System and its chooser; nothing is unsaved. */
	private static void open(File file) throws Exception {
		later(() -> menuItem("Open System...").doClick());
		dialog(d -> choose(d, file));
	}

	private static String title() throws Exception {
		return edt(() -> inspector.getTitle());
	}

	private static List<String> templates() throws Exception {
		return edt(() -> {
			List<String> names = new ArrayList<String>();
			// Walks the document's top-level children in order and keeps only templates, so the
			// declaration is skipped.
			for (Node node = inspector.getDocument().getFirst(); node != null; node = node.getNext()) {
				if (node instanceof Template) {
					names.add((String) node.getPropertyValue("name"));
				}
			}
			return names;
		});
	}

	private static AbstractButton menuItem(String text) {
		return GuiTestSupport.menuItem(inspector, text);
	}

	private static AbstractButton toolbar(String text) {
		return GuiTestSupport.toolbar(inspector, text);
	}
}
