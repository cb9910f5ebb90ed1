package com.talvitec.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitec.engine.Engine;
import com.talvitec.gui.canvas.TemplateView;
import com.talvitec.gui.editor.PTEditorControl;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Template;
import com.talvitec.util.error.DialogError;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubserver.Server;

/**
 * The main window's jobs, done through its menus and toolbar on the window that Main.main opens,
 * against the stand-in server running in this JVM on a loopback port. Error messages and Yes/No
 * questions go to a recorder put in place of Main's reporters. Exit ends the JVM, so it is left out.
 */
@Timeout(120)
class SystemInspectorTest {
	private static final String BAD = "<nta><declaration>int x = ;</declaration><template><name>T</name>"
			+ "<location id=\"a\" x=\"0\" y=\"0\"/><init ref=\"a\"/></template>"
			+ "<instantiation></instantiation><system>system T;</system></nta>";

	private static final String THREE = "<nta><declaration></declaration>"
			+ "<template><name>Alpha</name><location id=\"a\" x=\"0\" y=\"0\"/><init ref=\"a\"/></template>"
			+ "<template><name>Beta</name><location id=\"b\" x=\"0\" y=\"0\"/><init ref=\"b\"/></template>"
			+ "<template><name>Gamma</name><location id=\"c\" x=\"0\" y=\"0\"/><init ref=\"c\"/></template>"
			+ "<instantiation></instantiation><system>system Alpha;</system></nta>";

	private static ServerSocket socket;
	private static SystemInspector inspector;
	private static DialogError[] reporters = { Main.infoError, Main.choiceError, Main.warning };

	/** What Main's reporters were told, and the answer a question gets. */
	private static List<String> messages = new Vector<String>();
	private static boolean answer;

	@TempDir
	File dir;

	@BeforeAll
	static void start() throws Exception {
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> {
			try {
				while (true) {
					Server.serve(socket);
				}
			} catch (IOException e) {
				// closed
			}
		});
		server.setDaemon(true);
		server.start();
		Main.infoError = Main.choiceError = Main.warning = new DialogError("", 0) {
			public boolean errorMessage(String msg) {
				messages.add(msg);
				return answer;
			}
		};
		Main.main(new String[] { "-serverOnly", "true", "-serverPort", "" + socket.getLocalPort() });
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof SystemInspector && frame.isShowing()) {
				inspector = (SystemInspector) frame;
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		edt(() -> inspector.dispose());
		inspector.getEngine().stop();
		socket.close();
		Main.infoError = reporters[0];
		Main.choiceError = reporters[1];
		Main.warning = reporters[2];
		Main.serverOnly = false;
		Main.serverPort = Engine.DEFAULT_PORT;
	}

	@BeforeEach
	void newSystem() throws Exception {
		edt(() -> inspector.newSystem());
		messages.clear();
	}

	@Test
	void savesAsXmlAndXtaAndOpensEveryFormatBack() throws Exception {
		edt(() -> inspector.getDocument().getTemplates().getFirst().setProperty("x", 160));
		later(() -> menuItem("Save System As...").doClick());
		dialog(d -> choose(d, new File(dir, "net")));
		assertEquals(new File(dir, "net.xml").getPath() + " - TALVITEC", title());
		File xta = new File(dir, "net.xta");
		later(() -> menuItem("Save System As...").doClick());
		dialog(d -> choose(d, xta));
		assertTrue(new File(dir, "net.ugi").isFile());
		assertEquals(xta.getPath() + " - TALVITEC", title());
		answer = false;
		later(() -> menuItem("Save System As...").doClick());
		dialog(d -> choose(d, xta));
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
		assertTrue(messages.get(1).startsWith("Graphics information file (the .ugi-file) not"));
		assertNotEquals(160, inspector.getDocument().getTemplates().getFirst().getX());
		File ta = new File(dir, "old.ta");
		Files.copy(getClass().getResourceAsStream("/com/talvitec/model/io2/old.ta"), ta.toPath());
		open(ta);
		assertEquals(List.of("P", "Q"), templates());
		open(new File(dir, "net.xml"));
		assertEquals(List.of("Template"), templates());
		assertEquals(2, messages.size());
	}

	@Test
	void newAndOpenAskBeforeUnsavedChangesGoAndRefuseOtherExtensions() throws Exception {
		Document document = inspector.getDocument();
		edt(() -> menuItem("Add Template").doClick());
		later(() -> menuItem("New System").doClick());
		assertEquals("The current system was not saved. Save it now?", dialog(d -> press(d, "Cancel")));
		later(() -> menuItem("New System").doClick());
		dialog(d -> press(d, "Don't save"));
		assertNotSame(document, inspector.getDocument());
		assertEquals("TALVITEC", title());

		edt(() -> menuItem("Add Template").doClick());
		later(() -> menuItem("Open System...").doClick());
		dialog(d -> press(d, "Save"));
		File kept = new File(dir, "kept.xml");
		dialog(d -> choose(d, kept));
		dialog(d -> choose(d, new File(dir, "kept.txt")));
		until(() -> !messages.isEmpty());
		assertEquals(List.of("The file extension was not recognised. Only .xml, .xta and .ta files are supported."),
				messages);
		assertEquals(List.of("Template", "Template1"), templates());
		assertEquals(kept.getPath() + " - TALVITEC", title());
		// Saved, so opening asks nothing.
		open(kept);
		assertEquals(1, messages.size());
	}

	@Test
	void checkSyntaxListsProblemsAndSavingThemAsXtaWarns() throws Exception {
		JTable problems = find(inspector, JTable.class).get(0);
		edt(() -> menuItem("Check Syntax").doClick());
		File bad = new File(dir, "bad.xml");
		Files.writeString(bad.toPath(), BAD);
		// Opening checks the syntax too.
		open(bad);
		until(() -> problems.getRowCount() == 1);
		edt(() -> menuItem("Check Syntax").doClick());
		assertEquals("syntax error: unexpected ;",
				edt(() -> ((JLabel) problems.prepareRenderer(problems.getCellRenderer(0, 1), 0, 1)).getText().trim()));
		later(() -> menuItem("Save System As...").doClick());
		dialog(d -> choose(d, new File(dir, "bad.xta")));
		until(() -> !messages.isEmpty());
		assertTrue(messages.get(0).startsWith("The current system specification has syntax errors."));
		edt(() -> inspector.newSystem());
		edt(() -> menuItem("Check Syntax").doClick());
		until(() -> problems.getRowCount() == 0);
		assertEquals(1, messages.size());
	}

	@Test
	void openProjectLoadsItsQueriesAndUploadConnectsAgain() throws Exception {
		File model = new File(dir, "proj.xml");
		Files.writeString(model.toPath(), BAD.replace("int x = ;", "int x;"));
		Files.writeString(new File(dir, "proj.q").toPath(), "E<> x == 0\n\nA[] x >= 0\n");
		later(() -> toolbar("Open").doClick());
		dialog(d -> choose(d, model));
		assertEquals(List.of("T"), templates());
		assertEquals(2, edt(() -> ((JList) named(inspector.getVerifier(), "queryList")).getModel().getSize()));
		int start = status().size();
		edt(() -> menuItem("Upload to Server").doClick());
		until(() -> status().size() == start + 3);
		List<String> lines = status().subList(start, start + 3);
		assertEquals("Disconnected.", lines.get(0));
		assertEquals("Established connection to server at localhost on port " + socket.getLocalPort() + ".",
				lines.get(1));
		assertTrue(lines.get(2).startsWith("TALVITEC stand-in server"), lines.get(2));
	}

	@Test
	void undoRedoAndTheTemplatesMenu() throws Exception {
		edt(() -> menuItem("Add Template").doClick());
		assertEquals(List.of("Template", "Template1"), templates());
		// The added template is the current one.
		edt(() -> menuItem("Delete Template").doClick());
		assertEquals(List.of("Template"), templates());
		edt(() -> menuItem("Undo").doClick());
		assertEquals(List.of("Template", "Template1"), templates());
		edt(() -> menuItem("Redo").doClick());
		assertEquals(List.of("Template"), templates());

		File three = new File(dir, "three.xml");
		Files.writeString(three.toPath(), THREE);
		later(() -> menuItem("Import Templates...").doClick());
		dialog(d -> choose(d, three));
		dialog(d -> {
			toggle(d, 0);
			toggle(d, 2);
			press(d, "Ok");
		});
		assertEquals(List.of("Template", "Alpha", "Gamma"), templates());
		edt(() -> menuItem("Undo").doClick());
		assertEquals(List.of("Template"), templates());

		File ps = new File(dir, "template.eps");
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
		assertEquals(Main.defaultEditorZoom, control.getZoom());
		edt(() -> toolbar("Zoom Out").doClick());
		assertTrue(control.getZoom() < Main.defaultEditorZoom);
		edt(() -> menuItem("50%").doClick());
		edt(() -> toolbar("Fit").doClick());
		assertNotEquals(0.5, control.getZoom());

		int grid = view.getGridSize();
		edt(() -> menuItem("Coarser Grid").doClick());
		assertEquals(2 * grid, view.getGridSize());
		edt(() -> menuItem("Finer Grid").doClick());
		assertEquals(grid, view.getGridSize());
		edt(() -> menuItem("Show Grid").doClick());
		assertFalse(control.getGridOn());
		edt(() -> menuItem("Snap to Grid").doClick());
		assertFalse(control.getSnapToGrid());
		Node location = inspector.getDocument().getTemplates().getFirst();
		edt(() -> location.setProperty("x", 37));
		edt(() -> menuItem("Align to Grid").doClick());
		assertNotEquals(37, location.getX());
		edt(() -> {
			menuItem("Show Grid").doClick();
			menuItem("Snap to Grid").doClick();
		});

		edt(() -> toolbar("Edge").doClick());
		assertEquals(PTEditorControl.TRANSITION_TOOL, control.getToolId());
		assertTrue(toolbar("Edge").isSelected() && !toolbar("Select").isSelected());
		edt(() -> toolbar("Select").doClick());
		assertEquals(PTEditorControl.SELECT_TOOL, control.getToolId());
	}

	@Test
	void helpOpensTheHelpSetAndAboutShowsTheVersion() throws Exception {
		edt(() -> menuItem("Help").doClick());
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
		assertTrue(dialog(d -> press(d, "OK")).contains("<b>TALVITEC 3.5.3, Dec 2004</b>"));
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
			for (Node node = inspector.getDocument().getFirst(); node != null; node = node.getNext()) {
				if (node instanceof Template) {
					names.add((String) node.getPropertyValue("name"));
				}
			}
			return names;
		});
	}

	private static List<String> status() throws Exception {
		return edt(() -> {
			List<String> lines = new ArrayList<String>();
			ListModel model = ((JList) named(inspector.getVerifier(), "statusList")).getModel();
			for (int i = 0; i < model.getSize(); i++) {
				lines.add((String) model.getElementAt(i));
			}
			return lines;
		});
	}

	/** The item with this text in the menus or their submenus. */
	private static AbstractButton menuItem(String text) {
		List<Component> items = new ArrayList<Component>();
		for (int i = 0; i < inspector.getJMenuBar().getMenuCount(); i++) {
			items.add(inspector.getJMenuBar().getMenu(i));
		}
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof JMenu) {
				items.addAll(List.of(((JMenu) items.get(i)).getMenuComponents()));
			} else if (items.get(i) instanceof AbstractButton && text.equals(((AbstractButton) items.get(i)).getText())) {
				return (AbstractButton) items.get(i);
			}
		}
		throw new AssertionError(text);
	}

	private static AbstractButton toolbar(String text) {
		JToolBar bar = (JToolBar) ((BorderLayout) inspector.getContentPane().getLayout())
				.getLayoutComponent(BorderLayout.NORTH);
		return press(bar, text);
	}

	/** The button with this text in the container, clicked when it is in a dialog. */
	private static AbstractButton press(Container c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				if (c instanceof JDialog) {
					b.doClick();
				}
				return b;
			}
		}
		throw new AssertionError(text);
	}

	private static Component named(Container c, String name) {
		for (Component child : find(c, Component.class)) {
			if (name.equals(child.getName())) {
				return child;
			}
		}
		throw new AssertionError(name);
	}

	/** Clicks row i of the chooser's check box list, which toggles it. */
	private static void toggle(Container dialog, int i) {
		JList list = find(dialog, JList.class).get(0);
		Point p = list.indexToLocation(i);
		list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, p.x + 2, p.y + 2, 1, false));
	}

	private static void choose(Container dialog, File file) {
		JFileChooser chooser = find(dialog, JFileChooser.class).get(0);
		chooser.setSelectedFile(file);
		chooser.approveSelection();
	}

	/**
	 * Waits for a modal dialog, lets answer close it on the event thread, and returns its message
	 * (empty when it has no JOptionPane).
	 */
	private static String dialog(Consumer<JDialog> answer) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			String message = edt(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						List<JOptionPane> panes = find(w, JOptionPane.class);
						String text = panes.isEmpty() ? "" : String.valueOf(panes.get(0).getMessage());
						answer.accept((JDialog) w);
						return text;
					}
				}
				return null;
			});
			if (message != null) {
				// The step that opened the dialog goes on to its end, or to its next dialog.
				edt(() -> {
				});
				return message;
			}
			assertTrue(System.currentTimeMillis() < end, "no dialog");
			Thread.sleep(20);
		}
	}

	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	private static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!edt(condition)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	private static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static <T> T edt(Callable<T> c) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return c.call();
		}
		FutureTask<T> task = new FutureTask<T>(c);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}
}
