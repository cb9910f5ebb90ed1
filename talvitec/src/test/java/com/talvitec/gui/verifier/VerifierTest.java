/*
 * Exercises the verifier tab of one main window, opened for the class on model.xml. It covers
 * editing, deleting and commenting queries, checking them through the status lines, cancelling a
 * long check, saving and loading .q files, option menus and local server mode. setQueries rebuilds
 * the list through the tab's own actions and editors. check selects a range and waits for two
 * status lines per query, and the cell helpers read the label that the list renderer returns. The
 * inspector and verifier are static and shared, so each test first sets the queries it needs.
 */
package com.talvitec.gui.verifier;

import static com.talvitec.gui.GuiTestSupport.close;
import static com.talvitec.gui.GuiTestSupport.edt;
import static com.talvitec.gui.GuiTestSupport.later;
import static com.talvitec.gui.GuiTestSupport.openInspector;
import static com.talvitec.gui.GuiTestSupport.press;
import static com.talvitec.gui.GuiTestSupport.status;
import static com.talvitec.gui.GuiTestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitec.gui.Main;
import com.talvitec.gui.SystemInspector;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Verifier tab as the main window holds it, checking queries on the stand-in server, which
 * runs in this JVM on a loopback port.
 */
class VerifierTest {
	static SystemInspector inspector;

	static Verifier verifier;

	/**
	 * An instance field, so each test gets its own folder.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		inspector = openInspector(resource("model.xml"));
		verifier = inspector.getVerifier();
	}

	@AfterAll
	static void stop() throws Exception {
		close(inspector);
	}

	@Test
	void editQueriesAndToggleComments() throws Exception {
		// Queries and comments alternate; the third query has an empty comment and is the one
		// selected when setQueries ends.
		setQueries("E<> n == 3", "first", "A[] n <= 3", "second\nline", "A[] true", "");
		edt(() -> {
			verifier.deleteQueryAction.actionPerformed(null);
			// Deleting the last query selects the one before it, which the editors then show.
			assertEquals(2, verifier.queryModel.size());
			assertEquals(1, verifier.queryList.getSelectedIndex());
			assertEquals("A[] n <= 3", verifier.propertyEditor.getText());
			assertEquals("second\nline", verifier.commentEditor.getText());
			assertEquals("A[] n <= 3", cellText(1));
			// With comments shown, a cell shows the comment with its newline turned into a space;
			// toggling again shows the query.
			verifier.toggleCommentsAction.actionPerformed(null);
			assertEquals("second line", cellText(1));
			verifier.toggleCommentsAction.actionPerformed(null);
			assertEquals("E<> n == 3", cellText(0));
		});
	}

	@Test
	void checkSatisfiedAndNotSatisfiedQueries() throws Exception {
		// Each checked query adds two status lines, its text and then its result.
		setQueries("A[] n <= 3", "", "A[] n < 3", "");
		assertEquals(Arrays.asList("A[] n <= 3", text("v_propertySatisfied"), "A[] n < 3",
				text("v_propertyNotSatisfied")), check(0, 1));
		edt(() -> {
			// Icons are identified by their description ending in the verifier's icon names.
			assertTrue(cellIcon(0).endsWith(Verifier.OKAY));
			assertTrue(cellIcon(1).endsWith(Verifier.NOT_OKAY));
		});
	}

	@Test
	void queryWithSyntaxError() throws Exception {
		// An incomplete query, which the server rejects.
		setQueries("E<> n ==", "");
		later(() -> verifier.checkQueryAction.actionPerformed(null));
		// The server's message comes in a dialog.
		press("OK");
		until(() -> status(inspector).contains(text("v_abortMessage")));
		// An aborted check leaves the query unchecked.
		assertEquals(Property.UNCHECKED, ((Query) verifier.queryModel.get(0)).getStatus());
	}

	@Test
	void cancelLongCheck() throws Exception {
		// big.xml gives a check that runs long enough to cancel.
		edt(() -> inspector.openProject(resource("big.xml")));
		setQueries("A[] a >= 0", "");
		later(() -> verifier.checkQueryAction.actionPerformed(null));
		until(() -> status(inspector).contains("A[] a >= 0"));
		// lastIndexOf is used because earlier tests may have logged the same query. Only lines
		// after this check's own line count.
		int start = status(inspector).lastIndexOf("A[] a >= 0");
		press(text("v_cancel"));
		until(() -> {
			List<String> lines = status(inspector);
			return lines.subList(start, lines.size()).containsAll(
					Arrays.asList(text("v_killing"), text("v_abortMessage")));
		});
		// The next check connects and uploads again.
		edt(() -> inspector.openProject(resource("model.xml")));
		setQueries("A[] n <= 3", "");
		assertEquals(Arrays.asList("A[] n <= 3", text("v_propertySatisfied")), check(0, 0));
	}

	@Test
	void saveQueriesAndOpenProject() throws Exception {
		// The first comment holds a newline, which must survive saving and reloading.
		setQueries("E<> n == 3", "reach\nthree", "A[] n <= 3", "");
		Files.copy(resource("model.xml").openStream(), dir.resolve("model.xml"));
		edt(() -> {
			verifier.qFile.setName(dir.resolve("model.q").toString());
			verifier.saveQueriesAction.actionPerformed(null);
			verifier.resetQueries();
			// Opening the project from the folder of model.q brings back the two saved queries.
			inspector.openProject(dir.resolve("model.xml").toUri().toURL());
			assertEquals(2, verifier.queryModel.size());
			assertEquals("reach\nthree", ((Query) verifier.queryModel.get(0)).getCommentText());
			assertEquals("A[] n <= 3", ((Query) verifier.queryModel.get(1)).getQueryText());
		});
	}

	/** Save in the discard dialog fails when the query file's folder is gone: the queries stay. */
	@Test
	void aFailedSaveKeepsTheQueries() throws Exception {
		setQueries("E<> n == 3", "reach");
		// The query file points into a folder that does not exist, so the save asked for by the
		// discard dialog fails. OK then answers the error.
		edt(() -> verifier.qFile.setName(dir.resolve("gone").resolve("model.q").toString()));
		later(() -> verifier.newQueriesAction.actionPerformed(null));
		press(text("v_save"));
		press("OK");
		// texts lists each query's comment before its query.
		assertEquals(Arrays.asList("reach", "E<> n == 3"), edt(() -> texts()));
	}

	/** The .q rules: comments with escapes, multi-line queries, //NO_QUERY, and writing back. */
	@Test
	void queryFileRules() throws Exception {
		Path file = dir.resolve("rules.q");
		Files.write(file, Arrays.asList("//This file was generated from TALVITEC", "", "/*",
				"slash \\/ backslash \\\\ e-acute \\u00e9", "two lines", "*/", "E<> n == 3",
				"", "/*", "multi-line", "*/", "A[] n <= 3 \\", "and n >= 0", "", "/*",
				"no query", "*/", "//NO_QUERY", "A[] true"), StandardCharsets.ISO_8859_1);
		String[] expected = {"slash / backslash \\ e-acute \u00e9\ntwo lines", "E<> n == 3",
				"multi-line", "A[] n <= 3 \nand n >= 0", "no query", "", "", "A[] true"};
		edt(() -> {
			verifier.loadQueries(file.toUri().toURL());
			assertEquals(Arrays.asList(expected), texts());
			verifier.saveQueriesAction.actionPerformed(null);
			verifier.loadQueries(file.toUri().toURL());
			assertEquals(Arrays.asList(expected), texts());
		});
		// The written file restores the escapes and the //NO_QUERY marker, so a second load gives
		// the same pairs.
		String written = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
		assertTrue(written.contains("slash \\/ backslash \\\\ e-acute \\u00e9\n"), written);
		assertTrue(written.contains("/*\nno query\n*/\n//NO_QUERY\n"), written);
	}

	/** Replaces the queries by the given query and comment texts. */
	static void setQueries(String... texts) throws Exception {
		edt(() -> {
			verifier.resetQueries();
			// texts must come in pairs. The first pair fills the entry that resetQueries leaves,
			// and each later pair adds a new query.
			for (int i = 0; i < texts.length; i += 2) {
				if (i > 0) {
					verifier.newQueryAction.actionPerformed(null);
				}
				verifier.propertyEditor.setText(texts[i]);
				verifier.commentEditor.setText(texts[i + 1]);
			}
		});
	}

	/** Checks the queries from first to last and returns the status messages this gives. */
	static List<String> check(int first, int last) throws Exception {
		// later keeps the event thread free while the check runs. Each query adds two lines, so 0
		// to 1 waits for 4.
		int start = status(inspector).size();
		later(() -> {
			verifier.queryList.setSelectionInterval(first, last);
			verifier.checkQueryAction.actionPerformed(null);
		});
		until(() -> status(inspector).size() == start + 2 * (last - first + 1));
		return status(inspector).subList(start, status(inspector).size());
	}

	static List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < verifier.queryModel.size(); i++) {
			Query query = (Query) verifier.queryModel.get(i);
			texts.add(query.getCommentText());
			texts.add(query.getQueryText());
		}
		return texts;
	}

	static String cellText(int i) {
		return cell(i).getText();
	}

	static String cellIcon(int i) {
		return ((ImageIcon) cell(i).getIcon()).getDescription();
	}

	static JLabel cell(int i) {
		// Renders the cell unselected and without focus, so the label is the renderer's plain
		// form.
		return (JLabel) verifier.queryList.getCellRenderer().getListCellRendererComponent(
				verifier.queryList, verifier.queryModel.get(i), i, false, false);
	}

	static String text(String key) {
		// Status and button texts come from the verifier's locale bundle, so the checks hold in
		// any language.
		return Verifier.locale.getString(key);
	}

	static URL resource(String name) {
		// Resolved next to this class's package.
		return VerifierTest.class.getResource(name);
	}

	/** A choice whose default names none of its choices still gets its menu. */
	@Test
	void aChoiceWithNoListedDefaultStillGetsItsMenu() throws Exception {
		JMenu menu = new JMenu();
		// The choice has no default attribute that names any of its choices, yet a single menu
		// item is still built.
		edt(() -> new Options(menu).setInfoStructure("<options><option type=\"choice\" name=\"order\" "
				+ "display=\"Order\"/><choice name=\"0\" display=\"Breadth first\"/></options>"));
		assertEquals(1, menu.getItemCount());
	}

	/**
	 * A window in local mode starts the stand-in server itself. A representation chosen before
	 * that first connection is still offered by the server's own option list.
	 */
	@Test
	void localModeAndARepresentationChosenBeforeConnecting() throws Exception {
		// These settings are static and shared, so finally puts them back and kills the server
		// started here.
		Main.nativeOnly = true;
		Main.enginePath = "../stubs/server/";
		Main.engineName = "talvitec-server";
		SystemInspector local = edt(() -> new SystemInspector());
		try {
			JMenu options = local.getJMenuBar().getMenu(5);
			edt(() -> {
				((JMenu) options.getItem(1)).getItem(1).doClick();
				local.openProject(resource("model.xml"));
			});
			until(() -> status(local).contains("Established direct connection to local server."));
			edt(() -> {
				assertEquals(3, options.getItemCount());
				assertTrue(((JMenu) options.getItem(1)).getItem(1).isSelected());
			});
		} finally {
			Main.nativeOnly = false;
			Main.enginePath = "";
			Main.engineName = "server";
			edt(() -> local.dispose());
			local.getEngine().kill();
		}
	}
}
