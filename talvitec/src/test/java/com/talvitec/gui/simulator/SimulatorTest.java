/*
 * Drives the simulator tab of one main window, opened for the whole class on a small two-process
 * model. It covers stepping, random runs, keyboard and chart navigation, replay, saving and
 * loading traces, the verifier's lasso trace, and hiding, zooming and exporting process panels.
 * The window and simulator are shared static state. newTrace restarts the trace before each test,
 * so no trace state carries between tests. Swing work runs through edt, or through later where a
 * modal dialog would block, and until polls for results that arrive asynchronously. The step,
 * choices and trace helpers advance the trace or render it as text for comparison.
 */
package com.talvitec.gui.simulator;

import static com.talvitec.gui.GuiTestSupport.button;
import static com.talvitec.gui.GuiTestSupport.choose;
import static com.talvitec.gui.GuiTestSupport.close;
import static com.talvitec.gui.GuiTestSupport.dialog;
import static com.talvitec.gui.GuiTestSupport.edt;
import static com.talvitec.gui.GuiTestSupport.find;
import static com.talvitec.gui.GuiTestSupport.later;
import static com.talvitec.gui.GuiTestSupport.openInspector;
import static com.talvitec.gui.GuiTestSupport.popupItem;
import static com.talvitec.gui.GuiTestSupport.press;
import static com.talvitec.gui.GuiTestSupport.toggle;
import static com.talvitec.gui.GuiTestSupport.toolbar;
import static com.talvitec.gui.GuiTestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitec.gui.GuiTestSupport;
import com.talvitec.gui.Main;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.verifier.Verifier;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The simulator tab's jobs, done as a user does them in the main window, against the stand-in
 * server started in this JVM on a loopback port; and the rules of the trace model they rest on.
 */
class SimulatorTest {

	/**
	 * Sender and R meet on go; Sender can also go round A, C, A. (B, W) is a deadlock.
	 */
	private static final String MODEL = "<nta><declaration>clock x; chan go; int n;</declaration>"
			+ "<template><name>Sender</name>"
			+ "<location id=\"A\" x=\"0\" y=\"0\"><name x=\"-10\" y=\"-30\">A</name>"
			+ "<label kind=\"invariant\" x=\"-10\" y=\"15\">x&lt;=5</label></location>"
			+ "<location id=\"B\" x=\"150\" y=\"0\"><name x=\"140\" y=\"-30\">B</name></location>"
			+ "<location id=\"C\" x=\"0\" y=\"150\"><name x=\"10\" y=\"140\">C</name>"
			+ "<label kind=\"invariant\" x=\"10\" y=\"160\">x&lt;=3</label></location><init ref=\"A\"/>"
			+ "<transition><source ref=\"A\"/><target ref=\"B\"/><label kind=\"guard\" x=\"50\" y=\"-40\">x&gt;=2</label>"
			+ "<label kind=\"synchronisation\" x=\"50\" y=\"-25\">go!</label>"
			+ "<label kind=\"assignment\" x=\"50\" y=\"-10\">x=0</label></transition>"
			+ "<transition><source ref=\"A\"/><target ref=\"C\"/><label kind=\"guard\" x=\"5\" y=\"60\">x&gt;=2</label>"
			+ "<label kind=\"assignment\" x=\"5\" y=\"75\">x=0</label></transition>"
			+ "<transition><source ref=\"C\"/><target ref=\"A\"/><label kind=\"assignment\" x=\"-60\" y=\"75\">x=0</label>"
			+ "<nail x=\"-50\" y=\"75\"/></transition></template>"
			+ "<template><name>Receiver</name><parameter>int id</parameter>"
			+ "<location id=\"W\" x=\"0\" y=\"0\"><name x=\"-10\" y=\"-30\">W</name></location>"
			+ "<location id=\"D\" x=\"0\" y=\"150\"><name x=\"10\" y=\"140\">D</name></location><init ref=\"W\"/>"
			+ "<transition><source ref=\"W\"/><target ref=\"D\"/><label kind=\"synchronisation\" x=\"5\" y=\"60\">go?</label>"
			+ "<label kind=\"assignment\" x=\"5\" y=\"75\">n=id</label></transition>"
			+ "<transition><source ref=\"D\"/><target ref=\"W\"/><nail x=\"-50\" y=\"75\"/></transition></template>"
			+ "<instantiation>R = Receiver(3);</instantiation><system>system Sender, R;</system></nta>";

	/**
	 * Text of the synchronised step in which Sender's go! on A->B meets R's go? on W->D. From the
	 * initial state this and (Sender.A->C) are the only two choices, which is why newTrace waits
	 * for a size of 2.
	 */
	private static final String SYNC = "(Sender.A->B, R.W->D)";

	/**
	 * Set once in openTheModel and shared by every test; the simulator is the inspector's own tab,
	 * not a separate instance.
	 */
	private static SystemInspector inspector;
	private static Simulator simulator;

	/**
	 * The main window, set to reach the stand-in server, opens the model, which uploads it, and
	 * shows its simulator tab.
	 */
	@BeforeAll
	static void openTheModel(@TempDir File dir) throws Exception {
		// The model is written to a file so that openInspector can load it by URL, as opening a
		// project does.
		File model = new File(dir, "net.xml");
		Files.writeString(model.toPath(), MODEL);
		inspector = openInspector(model.toURI().toURL());
		// The first tabbed pane found holds the main tabs; index 1 is selected so the simulator is
		// the visible tab.
		edt(() -> find(inspector, JTabbedPane.class).get(0).setSelectedIndex(1));
		simulator = inspector.getSimulator();
	}

	@AfterAll
	static void stop() throws Exception {
		// Closes the shared window after the last test.
		close(inspector);
	}

	/** Each job starts from a new trace at the initial state. */
	@BeforeEach
	void newTrace() throws Exception {
		// systemChanged discards the current trace and starts a new one at the initial state. Its
		// choices fill in later, so the wait for exactly two keeps a test from reading a
		// half-built list.
		edt(() -> simulator.systemChanged());
		until(() -> simulator.choices.getSize() == 2);
	}

	@Test
	void theTabShowsProcessesTransitionsVariablesAndZone() throws Exception {
		List<PTDisplayPanel> panels = find(simulator, PTDisplayPanel.class);
		// One panel per process in system order, so index 1 is R.
		assertEquals(2, panels.size());
		assertEquals("R", panels.get(1).processName);
		// R's locations lie 150 units apart vertically, so the view only passes that height once
		// the template has been laid out.
		until(() -> panels.get(1).view.getPreferredSize().height > 150);
		assertEquals(Set.of(SYNC, "(Sender.A->C)"), Set.copyOf(choices()));
		// With no choice selected the state panel shows the current state: n first, then the zone
		// written as differences such as x - 0 <= 5 from A's invariant.
		edt(() -> simulator.choiceList.clearSelection());
		String text = edt(() -> stateText());
		assertTrue(text.startsWith("n = 0\n") && text.contains("x - 0 <= 5\n"), text);
		// Full DBM rewrites the same bounds without differences, e.g. x <= 5.
		edt(() -> menuItem("Full DBM").doClick());
		text = edt(() -> stateText());
		assertTrue(text.startsWith("n = 0\n") && text.contains("x <= 5\n") && !text.contains(" - "), text);
		// The Variables dialog is modal, so it is opened with later and answered by dialog.
		// Unticking its first box drops n, so the text then starts with x.
		later(() -> menuItem("Variables...").doClick());
		dialog(d -> {
			toggle(d, 0);
			button(d, "Ok").doClick();
		});
		until(() -> stateText().startsWith("x") && stateText().contains("x <= 5\n"));
	}

	@Test
	void stepsWithNextEnterAndDoubleClick() throws Exception {
		// The index is looked up by text because the test does not rely on the order of the
		// choices.
		int loop = choices().indexOf("(Sender.A->C)");
		edt(() -> simulator.choiceList.setSelectedIndex(loop));
		// A click with a count of 2 at the row's location performs the transition as a user's
		// double click does.
		MouseEvent click = edt(() -> {
			Point p = simulator.choiceList.indexToLocation(loop);
			return new MouseEvent(simulator.choiceList, MouseEvent.MOUSE_CLICKED, 0, 0, p.x, p.y, 2, false);
		});
		edt(() -> simulator.choiceList.dispatchEvent(click));
		// From C the only enabled step is back to A.
		until(() -> choices().equals(List.of("(Sender.C->A)")));
		// Enter is bound in the simulator's focused-window input map. Its action is fetched and
		// run directly with the loop back to A selected.
		edt(() -> {
			simulator.choiceList.setSelectedIndex(0);
			simulator.getActionMap().get(simulator.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
					.get(KeyStroke.getKeyStroke("ENTER"))).actionPerformed(null);
		});
		until(() -> choices().size() == 2);
		step(SYNC);
		// Rows alternate state, transition, state. Three steps give seven rows, and index 6 is the
		// last state.
		assertEquals(List.of("(A, W)", "(Sender.A->C)", "(C, W)", "(Sender.C->A)", "(A, W)", SYNC, "(B, D)"), trace());
		assertEquals(6, edt(() -> simulator.myTrace.getIndex()));
	}

	@Test
	void randomRunEndsInTheDeadlockNotice() throws Exception {
		step(SYNC);
		// A slider value of 60 sets a delay of 64, as the next check shows.
		edt(() -> slider().setValue(60));
		assertEquals(64, edt(() -> simulator.myTrace.getDelay()));
		// Random steps until nothing is enabled and then raises a modal notice, so the click goes
		// through later.
		later(() -> button(simulator, "Random").doClick());
		String notice = dialog(d -> find(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION));
		assertEquals("No transition is enabled: the system is deadlocked.", notice);
		// The random flag clears once the run has stopped.
		until(() -> !simulator.myTrace.random);
		// After SYNC the state is (B, D). The only step left is R.D->W, which gives (B, W) at row
		// 4, the deadlock.
		assertEquals("(B, W)", trace().get(4));
		// The trace now has earlier states, so Prev can be used.
		assertTrue(edt(() -> button(simulator, "Prev").isEnabled()));
	}

	@Test
	void resetNavigationReplayAndTheChartFollowTheTrace() throws Exception {
		// Two steps give five rows, indices 0 to 4.
		step(SYNC);
		step("(R.D->W)");
		edt(() -> button(simulator, "Reset").doClick());
		assertEquals(0, edt(() -> simulator.myTrace.getIndex()));
		// Each key's bound action moves the index. From 0, A goes to 1, L to the last index 4, Q
		// back to 3 and F to 0.
		for (String[] key : new String[][] {{"A", "1"}, {"L", "4"}, {"Q", "3"}, {"F", "0"}}) {
			edt(() -> simulator.getActionMap().get(simulator.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
					.get(KeyStroke.getKeyStroke(key[0]))).actionPerformed(null));
			assertEquals(Integer.parseInt(key[1]), edt(() -> simulator.myTrace.getIndex()));
		}
		JMSCLogView chart = find(simulator, JMSCLogView.class).get(0);
		// The y position is the top margin plus 15 plus two event heights plus 3. It falls in the
		// chart row for trace index 2, so releasing there selects it.
		edt(() -> chart.mouseReleased(new MouseEvent(chart, MouseEvent.MOUSE_RELEASED, 0, 0, 5,
				JMSCLog.logTopMargin + 15 + 2 * JMSCLog.logEventHeight + 3, 1, false)));
		assertEquals(2, edt(() -> simulator.myTrace.getIndex()));
		// At (B, D) the only choice is R.D->W.
		until(() -> choices().equals(List.of("(R.D->W)")));
		edt(() -> paint(chart));
		edt(() -> slider().setValue(60));
		// Replay steps from the current index to the end at the slider's delay. caller returns to
		// null when it finishes, leaving the index at 4.
		edt(() -> button(simulator, "Replay").doClick());
		until(() -> simulator.myTrace.caller == null);
		assertEquals(4, edt(() -> simulator.myTrace.getIndex()));
	}

	/** With a taller top margin set in the options, the chart still paints from its top. */
	@Test
	void theChartPaintsWithATallerTopMargin() throws Exception {
		// logTopMargin is static and shared by every chart, so it is restored in finally. Painting
		// at 50 must simply complete without an exception.
		int margin = JMSCLog.logTopMargin;
		JMSCLog.logTopMargin = 50;
		try {
			edt(() -> paint(find(simulator, JMSCLogView.class).get(0)));
		} finally {
			JMSCLog.logTopMargin = margin;
		}
	}

	@Test
	void aStepFromEarlierInTheTraceOverwritesItsEndOnlyWhenConfirmed() throws Exception {
		// One step, then Reset, leaves index 0 of a three-row trace.
		step(SYNC);
		edt(() -> button(simulator, "Reset").doClick());
		until(() -> choices().size() == 2);
		int loop = choices().indexOf("(Sender.A->C)");
		edt(() -> simulator.choiceList.setSelectedIndex(loop));
		// Performing a step before the end of the trace asks whether to overwrite. No keeps the
		// trace; Yes cuts every row after the index and appends the new step.
		for (int answer : new int[] {JOptionPane.NO_OPTION, JOptionPane.YES_OPTION}) {
			later(() -> button(simulator, "Perform selected transition.").doClick());
			dialog(d -> find(d, JOptionPane.class).get(0).setValue(answer));
		}
		// Only the confirmed step survives: (A, W), (Sender.A->C), (C, W), with the index at the
		// new last state.
		until(() -> trace().size() == 3 && trace().get(2).equals("(C, W)"));
		assertEquals(2, edt(() -> simulator.myTrace.getIndex()));
	}

	@Test
	void aSavedTraceLoadsBack(@TempDir File dir) throws Exception {
		step(SYNC);
		step("(R.D->W)");
		List<String> saved = trace();
		File file = new File(dir, "run.xtr");
		later(() -> button(simulator, "Save").doClick());
		// choose answers the file chooser with the file; the write happens afterwards, so the test
		// waits for content.
		dialog(d -> choose(d, file));
		until(() -> file.length() > 0);
		// A different trace is built after saving, so loading back visibly replaces it.
		edt(() -> button(simulator, "Reset").doClick());
		until(() -> choices().size() == 2);
		int loop = choices().indexOf("(Sender.A->C)");
		edt(() -> simulator.choiceList.setSelectedIndex(loop));
		later(() -> button(simulator, "Perform selected transition.").doClick());
		dialog(d -> find(d, JOptionPane.class).get(0).setValue(JOptionPane.YES_OPTION));
		until(() -> trace().size() == 3);
		later(() -> button(simulator, "Open").doClick());
		dialog(d -> choose(d, file));
		// The loaded trace equals the saved one and sits on its last state, index 4.
		until(() -> trace().equals(saved));
		assertEquals(4, edt(() -> simulator.myTrace.getIndex()));
		// The file is overwritten with content the loader rejects. After the error notice the
		// trace must be unchanged.
		Files.writeString(file.toPath(), "0\n7\n.\n.\n0\n.\n.\n");
		later(() -> button(simulator, "Open").doClick());
		dialog(d -> choose(d, file));
		assertEquals("This is not a valid trace file", dialog(d -> find(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION)));
		assertEquals(saved, trace());
	}

	/** The Verifier's diagnostic trace, with Diagnostic Trace set to Some, loads as a lasso. */
	@Test
	void theVerifiersLassoTraceIsStoredAndItsCycleUnfolds(@TempDir File dir) throws Exception {
		File queries = new File(dir, "lasso.q");
		// E[] not R.D holds along a run that never reaches D, which the verifier reports as a
		// trace ending in a cycle.
		Files.writeString(queries.toPath(), "E[] not R.D\n");
		Verifier verifier = inspector.getVerifier();
		// The fifth menu's first item is a submenu. Its item 1 is the Some setting the test's
		// comment names, and the click on item 0 in finally gives the later tests their usual
		// setting back.
		JMenu option = (JMenu) inspector.getJMenuBar().getMenu(5).getItem(0);
		edt(() -> {
			option.getItem(1).doClick();
			verifier.loadQueries(queries.toURI().toURL());
		});
		try {
			later(() -> verifier.checkQueryAction.actionPerformed(null));
			// Answers Yes in the dialog that follows the check, and the test then waits for a
			// trace with a cycle to appear in the simulator.
			press("Yes");
			until(() -> simulator.myTrace.getModel().hasCycle());
		} finally {
			edt(() -> option.getItem(0).doClick());
		}
		TraceModel model = simulator.myTrace.getModel();
		int size = model.getSize();
		int start = 0;
		// Finds the first row in the cycle. The check below demands a prefix before it and at
		// least one row after it.
		while (!model.isInCycle(start)) {
			start++;
		}
		assertTrue(start > 0 && start < size - 1);
		assertEquals(size - 1, edt(() -> simulator.myTrace.getIndex()));
		// Going past the end unfolds the cycle once. Rows start to size-1 are copied after the
		// end, so the size becomes 2*size - start; for example size 7 and start 3 give 11. The
		// copy holds the cycle mark, and row size-1 no longer does.
		edt(() -> button(simulator, "Go to next step in trace.").doClick());
		assertEquals(size, edt(() -> simulator.myTrace.getIndex()));
		assertEquals(2 * size - start, model.getSize());
		assertEquals(trace().subList(start, size), trace().subList(size, model.getSize()));
		assertTrue(!model.isInCycle(size - 1) && model.isInCycle(size));
		edt(() -> paint(find(simulator, JMSCLogView.class).get(0)));
	}

	@Test
	void processesAreHiddenShownZoomedAndSavedAsPostScript(@TempDir File dir) throws Exception {
		List<PTDisplayPanel> panels = find(simulator, PTDisplayPanel.class);
		File file = new File(dir, "sender.eps");
		// popup opens the process panel's context menu; the export goes through a file chooser and
		// writes a PostScript file.
		AbstractButton export = popup(panels.get(0), "Export as PostScript...");
		later(() -> export.doClick());
		dialog(d -> choose(d, file));
		until(() -> file.length() > 0);
		assertTrue(Files.readString(file.toPath()).startsWith("%!PS"));
		// Hiding R makes its panel invisible. The Processes dialog then flips both boxes, which
		// hides Sender and shows R again.
		AbstractButton hide = popup(panels.get(1), "Hide");
		edt(() -> hide.doClick());
		assertFalse(panels.get(1).isVisible());
		later(() -> menuItem("Processes...").doClick());
		dialog(d -> {
			toggle(d, 0);
			toggle(d, 1);
			button(d, "Ok").doClick();
		});
		until(() -> !panels.get(0).isVisible() && panels.get(1).isVisible());
		// 200% sets 2.0, Zoom In raises it to 2.4 and Zoom Out returns it to 2.0. The checks read
		// different panels, so the zoom is the same in both.
		edt(() -> menuItem("200%").doClick());
		edt(() -> toolbar(inspector, "Zoom In").doClick());
		assertEquals(2.4, panels.get(1).getZoom(), 1e-9);
		edt(() -> toolbar(inspector, "Zoom Out").doClick());
		assertEquals(2.0, panels.get(0).getZoom(), 1e-9);
		edt(() -> menuItem("Normal Zoom").doClick());
		assertEquals(Main.defaultEditorZoom, panels.get(1).getZoom(), 1e-9);
		edt(() -> menuItem("50%").doClick());
		// At 50% each view's model bounds, mapped through its transform, must fit inside the view
		// with one pixel of slack on each side.
		for (PTDisplayPanel panel : panels) {
			assertTrue(edt(() -> {
				paint(panel.view);
				Rectangle2D drawn = panel.view.getTransform().createTransformedShape(panel.view.getModelBounds())
						.getBounds2D();
				return new Rectangle2D.Double(-1, -1, panel.view.getWidth() + 2, panel.view.getHeight() + 2)
						.contains(drawn);
			}));
		}
	}

	// Helpers -------------------------------------------------------------------------------------

	/** Selects the choice with this text and presses the Next button, which steps at once. */
	private void step(String choice) throws Exception {
		// Next steps at once, so the trace has grown by a transition and a state by the time
		// doClick returns.
		int size = trace().size();
		int index = choices().indexOf(choice);
		edt(() -> {
			simulator.choiceList.setSelectedIndex(index);
			button(simulator, "Perform selected transition.").doClick();
		});
		assertEquals(size + 2, trace().size());
		// The new choices arrive later, so the helper waits until the list shows the choices model
		// again, non-empty. The one exception is the deadlock (B, W), which has no choices.
		until(() -> simulator.choiceList.getModel() == simulator.choices && simulator.choices.getSize() != 0
				|| trace().get(size + 1).equals("(B, W)"));
	}

	private List<String> choices() throws Exception {
		// Read on the event thread; each choice is taken by its toString, the same text the tests
		// compare.
		return edt(() -> {
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < simulator.choices.getSize(); i++) {
				list.add(simulator.choices.getElementAt(i).toString());
			}
			return list;
		});
	}

	private List<String> trace() throws Exception {
		// Even rows are states, decided by index alone, and are written with traceFormat, e.g. (A,
		// W). Odd rows are transitions.
		return edt(() -> {
			List<String> list = new ArrayList<String>();
			TraceModel model = simulator.myTrace.getModel();
			for (int i = 0; i < model.getSize(); i++) {
				Object row = model.getElementAt(i);
				list.add(TraceModel.isState(i) ? ((com.talvitec.model.system.SystemState)row).traceFormat()
						: row.toString());
			}
			return list;
		});
	}

	private String stateText() {
		// The first text area in the state panel holds the variables and zone.
		return find(simulator.statePanel, JTextArea.class).get(0).getText();
	}

	private javax.swing.JSlider slider() {
		// The first slider in the tab sets the step delay.
		return find(simulator, javax.swing.JSlider.class).get(0);
	}

	private static AbstractButton menuItem(String text) {
		return GuiTestSupport.menuItem(inspector, text);
	}

	/** Opens the panel's popup as a right press does, and returns its item. */
	private AbstractButton popup(PTDisplayPanel panel, String item) throws Exception {
		// A right-button press with the popup-trigger flag set opens the context menu; popupItem
		// then finds the item in it.
		edt(() -> panel.view.dispatchEvent(new MouseEvent(panel.view, MouseEvent.MOUSE_PRESSED, 0,
				InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
		return popupItem(item);
	}

	private static void paint(JComponent c) {
		// Paints into a 600 by 400 off-screen image, so any exception thrown while painting fails
		// the test.
		BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setClip(0, 0, 600, 400);
		c.paint(g);
	}
}
