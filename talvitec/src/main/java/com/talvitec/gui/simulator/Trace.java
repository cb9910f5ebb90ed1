/*
 * Keeps a trace of states and transitions in a TraceModel, shows it in a single-selection JList,
 * and treats the list selection as the current position. Navigation, replay, random stepping,
 * loading and saving are registered as named actions in the panel's action map, and the buttons
 * are built from those actions, so enabling an action also enables its button. Replay and random
 * stepping share the one Timer field caller, and while it is non-null Prev and Next stay disabled.
 * Each selection change runs syncButtons, which recomputes whether Prev and Next are available.
 */
package com.talvitec.gui.simulator;

import com.talvitec.engine.ProtocolException;
import com.talvitec.gui.Main;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.SystemTransition;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.util.files.FileHandle;
import com.talvitec.util.files.GUIFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This panel shows the part of the trace currently available in
 * the simulator. The trace is shown in the form of a list of
 * states and transitions. The user can select positions within
 * the trace by clicking on an element in the list. The trace can
 * be saved to a file and loaded from a file.
 *
 */

public class Trace extends JPanel {

	/**
	 * append shows this when the selection is not at the end; if the user declines, nothing is
	 * inserted.
	 */
	private static String OverwriteWarning =
		"Warning: this will destroy a part of the current trace! Continue?";
	
	/**
	 * These keys are used both to register the actions in the constructor and to look them up in
	 * createButton, createToggle and setActionEnabled.
	 */
	private static final String REPLAY = "replay";
	private static final String RANDOM = "random";
	private static final String PREV = "prev";
	private static final String NEXT = "next";
	private static final String LOADTRACE = "loadTrace";
	private static final String SAVETRACE = "saveTrace";
	private static final String FIRST = "first";
	private static final String LAST = "last";
	
	/**
	 * List renderer.
	 */
	class TraceCellRenderer extends JTextField implements ListCellRenderer {
		/**
		 * One renderer instance paints every cell, so each call must reset border, text, colours,
		 * enabled state and font.
		 */
		private final Border grayBorder = LineBorder.createGrayLineBorder();  
		private final Border emptyBorder = new EmptyBorder(1,1,1,1);
	
		public Component getListCellRendererComponent(
				JList list, Object value, int index, 
				boolean isSelected, boolean cellHasFocus) 
		{
			String s;
			// The model decides by index whether an element is a state or a transition; the cast
			// relies on that answer matching the value's real class.
			if (trace.isState(index)) {
				s = ((SystemState)value).traceFormat();
			} else {
				s = ((SystemTransition)value).traceFormat();				
			}
			// The gray border marks only the focused cell; the empty border keeps every cell the
			// same size.
			setBorder(cellHasFocus ? grayBorder : emptyBorder);
			setText(s); 

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
			}
			// This runs after the selection branch, so cycle elements are red even when selected,
			// and all others use the list's normal foreground.
			setForeground(trace.isInCycle(index) ? Color.red : list.getForeground());
			setEnabled(list.isEnabled());
			setFont(list.getFont());

			return this;
		}
	}

	/******************************************************************
	** Members
	*******************************************************************/

    /**
 	 * The system being simulated.
 	 */
    private TalvitecSystem system;

	/**
	 * Timer for the replay.
	 */
	Timer caller;

	/**
	 * Flag indicating that "Random" option must be made available.
	 */
	private boolean randomEnabled = true; 

	/**
	 * Boolean indicating that the random is now running or not.
	 */
	boolean random = false; 

	/**
	 * Boolean indicating that the replay is now running or not.
	 */
	private boolean replay = false; 

	/**
	 * Current file selected for load/save.
	 */
	private FileHandle traceFile;

	/**
	 * Simulator that uses the panel.
	 */
	private Simulator simulator;

	/**
	 * List showing the trace. 
	 */
	private JList traceList;

    /**
	 * Text field for the trace file name.
	 */
	private JTextField fileName;
	
	/**
	 * The stop/start random button.
	 */
	private JToggleButton randomButton;

	/**
	 * The stop/start replay button;
	 */
	private JToggleButton replayButton;

	/**
	 * Speed slider. 
	 */
	private JSlider slider;

	/**
	 * The model containing the trace. 
	 */
	private TraceModel trace;

	
	/******************************************************************
	** Constructors
	*******************************************************************/

	/**
	 * Construct the panel.
	 */
	public Trace(final Simulator sim, TalvitecSystem system) {
		super(new BorderLayout());
		simulator = sim;
		this.system = system;
		// The model is created here, before initPanel, because the JList built there uses it as
		// its list model.
		trace = new TraceModel(simulator);

		getActionMap().put(PREV, new AbstractAction() {
			public void actionPerformed(ActionEvent e) { prev(); }
		});
		
		getActionMap().put(NEXT, new AbstractAction() {
			public void actionPerformed(ActionEvent e) { next(); }
		});

		getActionMap().put(FIRST, new AbstractAction() {
			public void actionPerformed(ActionEvent e) { first(); }
		});
		
		getActionMap().put(LAST, new AbstractAction() {
			public void actionPerformed(ActionEvent e) { last(); }
		});

		// One action serves as both start and stop; the replay flag picks which.
		getActionMap().put(REPLAY, new AbstractAction() {
			public void actionPerformed(ActionEvent e) { 
				if (!replay) { startReplay(); } else { stopReplay(); };
			}
		});

		getActionMap().put(RANDOM, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!random) { startRandom(); } else { stopRandom(); }
			}
		});

		getActionMap().put(LOADTRACE, new AbstractAction() {
			public void actionPerformed(ActionEvent e) { loadTrace(); }
		});

		getActionMap().put(SAVETRACE, new AbstractAction() {
			public void actionPerformed(ActionEvent e) { saveTrace(); }
		});
		
		// Must come after the action map is filled, since the buttons are created from the
		// registered actions.
		initPanel();
	}

	
	/******************************************************************
	** Methods
	*******************************************************************/
	
	public void reinit(TalvitecSystem system, SystemState initial) {
		this.system = system;
		// The model is reset to hold only the given initial state; with no initial state there is
		// nothing to select, so the selection is cleared.
		trace.clear(initial);
		if (initial != null) {
			setIndex(0);
		} else {
			traceList.clearSelection();
		}
		syncButtons();
	}

    /**
     * Append next state. The simulatur must make sure this is the
     * correct state.
     */
    public boolean append(SystemTransition trans, SystemState state) {
		// getIndex is -1 when nothing is selected, which skips the overwrite question and inserts
		// at -1. If the selection is before the end, the user must confirm the warning; a refusal
		// returns false and leaves the trace unchanged.
		int pos = getIndex();
		if (pos >= 0 && !trace.isLast(pos)) {
			if (!Main.choiceError.errorMessage(OverwriteWarning)) {
				return false;
			}
		}
		trace.insert(pos, trans, state);
		// The selection follows the newly appended element so the view shows the latest state.
		setIndex(trace.getLast());
		return true;
    }
   
	/**
	 * Set the trace.
	 */
    public void setTrace(Vector tail, Vector cycle) {
		// tail and cycle are handed to the model unchanged; the selection then jumps to the last
		// element.
		trace.setTrace(tail, cycle);
		setIndex(trace.getLast());
		syncButtons();
    }
	
	/**
	 * Only the panel's actions change here, not the component itself. Random also requires
	 * randomEnabled, and syncButtons recomputes Prev and Next.
	 */
	public void setEnabled(boolean enabled) {
		setActionEnabled(RANDOM, enabled && randomEnabled);
		setActionEnabled(REPLAY, enabled);
		setActionEnabled(LOADTRACE, enabled);
		setActionEnabled(SAVETRACE, enabled);
		syncButtons();
    }

	public void setRandomEnabled(boolean enabled) {
		// The action is only touched when the flag actually changes.
		if (randomEnabled != enabled) {
			randomEnabled = enabled;
			setActionEnabled(RANDOM, enabled);
		}
	}
	
	private void first() {
		// The size check keeps an empty trace from being given an index.
		if (trace.getSize() > 0) {
			setIndex(0);
		}
	}
	
	private void last() {
		if (trace.getSize() > 0) {
			setIndex(trace.getSize() - 1);
		}
	}

	public TraceModel getModel() {
		return trace;
	}

	public ListSelectionModel getSelectionModel() {
		return traceList.getSelectionModel();
	}

	private JButton createButton(
	    String text, String tip, String action) 
	{
		// Built from the action, the button takes its enabled state from it. Being non-focusable,
		// it never takes keyboard focus from the list.
		JButton btn = new JButton(getActionMap().get(action));
		btn.setText(text);
		btn.setToolTipText(tip);
		btn.setFocusable(false);
		return btn;
	}

	private JToggleButton createToggle(
	    String text, String tip, String action) 
	{
		JToggleButton btn = new JToggleButton(getActionMap().get(action));
		btn.setToolTipText(tip);
		btn.setText(text);
		btn.setFocusable(false);
		return btn;
	}

	private void initPanel() {

		// Zero rows and three columns lets the grid add rows as needed: the six buttons fill two
		// rows.
		JPanel buttonPanel = new JPanel(new GridLayout(0, 3));
		
		buttonPanel.add(createButton(
				"Prev", "Go to previous step in trace.", PREV));
		
		buttonPanel.add(createButton(
				"Next", "Go to next step in trace.", NEXT));
		
		replayButton = createToggle(
				"Replay", "Replay trace from current position.", REPLAY);
		buttonPanel.add(replayButton);

		buttonPanel.add(createButton(
						"Open", "Open trace file.", LOADTRACE));
				
		buttonPanel.add(createButton(
				"Save", "Save trace file.", SAVETRACE));

		randomButton = createToggle(
					"Random", "Start random simulation.", RANDOM);
		buttonPanel.add(randomButton);

		/* Make wrapper panel to force centering with 1 buttonrow. */
		JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		// The wrapper panel keeps the button grid centred.
		wrapper.add(buttonPanel);
		

		// Initialize the speed slider 
		slider = new JSlider(60, 120, 90);
		// The range is 60 to 120, starting at 90. Inverting it puts 120 ("Slow") on the left and
		// 60 ("Fast") on the right. getDelay turns the value into milliseconds.
		slider.setMajorTickSpacing(10);
		Dictionary<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
		labels.put(new Integer(60), new JLabel("Fast", JLabel.RIGHT));
		labels.put(new Integer(120), new JLabel("Slow", JLabel.LEFT));
		slider.setLabelTable(labels);
		slider.setInverted(true);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		// A running timer picks up the new delay at once; with no timer running, the next start
		// reads the slider.
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (caller != null) { caller.setDelay(getDelay()); }
			}
		});

		Box namePanel = new Box(BoxLayout.X_AXIS);
		namePanel.add(new JLabel("Trace File:"));
		namePanel.add(Box.createHorizontalStrut(12));
		fileName = new JTextField(5);
		fileName.setEditable(false);
		JPanel p = new JPanel(new BorderLayout());
		p.add(fileName, BorderLayout.CENTER);
		namePanel.add(p);

		Box topPanel = new Box(BoxLayout.Y_AXIS);
		topPanel.add(Box.createVerticalStrut(5));
		topPanel.add(namePanel);
		topPanel.add(Box.createVerticalStrut(6));
		topPanel.add(wrapper);
		topPanel.add(Box.createVerticalStrut(5));
		topPanel.add(slider);

		// Trace list
		TraceCellRenderer renderer = new TraceCellRenderer();
		// The trace model serves directly as the list model, so model changes show up in the list.
		traceList = new JList(trace);
		traceList.setVisibleRowCount(2);
		traceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ListSelectionListener listener = new ListSelectionListener() 
		{ 
			public void valueChanged(ListSelectionEvent e) { syncButtons(); }
		};
		traceList.addListSelectionListener(listener);
		traceList.setCellRenderer(renderer);
		// Fixed cell sizes spare the list from asking the renderer to measure each row. The width
		// is the button grid's width less 18.
		traceList.setFixedCellHeight(renderer.getPreferredSize().height);
		traceList.setFixedCellWidth(buttonPanel.getPreferredSize().width - 18);
		JScrollPane scrollPane = new JScrollPane(traceList);
		scrollPane.setPreferredSize(new Dimension(40, 42));
		add(scrollPane, BorderLayout.CENTER);
		add(topPanel, BorderLayout.SOUTH);
	}

	/**
	 * Current position.
	 */
	public int getIndex() {
		// Returns -1 when nothing is selected; the other methods treat that as "no position".
		return traceList.getSelectedIndex();
	}

	void setIndex(int pos) {
		traceList.setSelectedIndex(pos);
		// Scrolls the list so the new position is in view.
		traceList.ensureIndexIsVisible(pos);
		traceList.revalidate();
	}
	
	private void setActionEnabled(String action, boolean enabled) {
		Action act = getActionMap().get(action);
		// Keys with no registered action are ignored.
		if (act != null) {
			act.setEnabled(enabled);
		}
	}
	
	private void syncButtons() {
		// Prev and Next are only disabled here, never run, so they stay off while a replay or
		// random run is going.
		int pos = getIndex();
		// Prev needs a predecessor and no running timer. Next needs no running timer and a
		// successor, or a cycle, since next() can then unfold it past the last element.
		setActionEnabled(PREV, pos > 0 && caller == null);
		setActionEnabled(NEXT,
			(!trace.isLast(pos) || trace.hasCycle()) &&
			caller == null);
	}

	/**
	 * Step delay in milliseconds.
	 */
	int getDelay() {
		// The delay grows exponentially with the slider: 60 gives 2^6 = 64 ms, 90 gives 2^9 = 512
		// ms, and 120 gives 2^12 = 4096 ms.
		return (int)Math.pow(2, slider.getValue() / 10.0);
	}

	private FileHandle getTraceFile() {
        // The handle is created on first use and shared by load and save; its filter limits the
        // dialog to the "xtr" extension.
        if (traceFile == null) {
            traceFile = new FileHandle(null, "Trace File Dialog");
            traceFile.addFilter(new GUIFileFilter("xtr", "TALVITEC Trace File"));
        }
        return traceFile;
    }

	private void loadTrace() {
		FileHandle file = getTraceFile();
		try {
			// Loading only proceeds when ask returns true.
			if (file.ask("Open Trace File")) {
				fileName.setText(file.fullName());
				InputStream in = file.inStream();
				// A null stream is turned into FileNotFoundException so it gets the same "Could
				// not open file" message.
				if (in == null) {
					throw new FileNotFoundException();
				}
				try {
					trace.loadTrace(system, in);
				} finally {
					in.close();
				}
			}
		} catch (FileNotFoundException e) {
			Main.infoError.errorMessage("Could not open file " + file.fullName());
		} catch (IOException e) {
			Main.infoError.errorMessage("IO Exception");
		} catch (ProtocolException e) {
			Main.infoError.errorMessage("This is not a valid trace file");
		}
	}

	private void saveTrace() {
		FileHandle file = getTraceFile();
		if (!file.ask("Save Trace File")) {
			return;
		}
		// The name field is updated before writing, so it shows the chosen file even if writing
		// fails.
		fileName.setText(file.fullName());
		try {
			OutputStream s = file.outStream();
			if (s == null) {
				Main.infoError.errorMessage("there is no file where I can save this");
				return;
			}
			try {
				trace.saveTrace(s);
			} finally {
				s.close();
			}
		} catch (FileNotFoundException e) {
			Main.infoError.errorMessage("File not found:" + e.getMessage());
		} catch (IOException e) {
			Main.infoError.errorMessage("IOException:" + e.getMessage());
		}
	}
	
	/**
	 * Helper class to replay the trace step by step.
	 */
	private class ReplayStepper implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// At the last element the timer stops without moving.
			if (trace.isLast(getIndex())) {
				stopReplay();
			} else {
				// The step is one element from a state or from the second-to-last index, and two
				// elements otherwise, so it never passes the last index. For example, with size 5
				// and the selection at 3, the step is one, to 4.
				if (trace.isState(getIndex()) || getIndex() == trace.getSize() - 2) {
					setIndex(getIndex() + 1);
				} else {
					setIndex(getIndex() + 2);
				}
				// The end is checked again after moving, so the timer stops on the same tick that
				// reaches the last element.
				if (trace.isLast(getIndex())) {
					stopReplay();
				}
			}
		}
	}

	/**
	 * Helper class to run random simulation.
	 */
	private class RandomStepper implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The simulator gets a random double in [0, 1) to choose a step; a false result ends
			// the random run.
			if (!simulator.takeRandomStep(Math.random())) {
				stopRandom();
			}
		}
	}

	private void next() {
		int pos = getIndex();
		// With no selection, Next goes to the first element.
		if (pos < 0) {
			setIndex(0);
		} else if (!trace.isLast(pos)) {
			setIndex(pos + 1);
		} else if (trace.isLast(pos) && trace.hasCycle()) {
			// At the end of a trace with a cycle, unfold grows the model so that pos + 1 exists.
			trace.unfold();
			setIndex(pos + 1);
		}
	}
	
	private void prev() {
		int pos = getIndex();
		// With no selection, Prev goes to the last element.
		if (pos < 0) {
			setIndex(trace.getLast());
		} else if (pos > 0) {
			setIndex(pos - 1);
		}
	}

	private void startReplay() {
		// The null check allows only one timer to run. Replay stays enabled so the same toggle can
		// stop it; every other action is disabled, and the simulator is told via
		// setEnabledForRandom(false).
		if (caller == null) {
			setActionEnabled(REPLAY, true);
			setActionEnabled(RANDOM, false);
			setActionEnabled(LOADTRACE, false);
			setActionEnabled(SAVETRACE, false);
			setActionEnabled(PREV, false);
			setActionEnabled(NEXT, false);
			simulator.setEnabledForRandom(false);
			caller = new Timer(getDelay(), new ReplayStepper());
			caller.start();
			replayButton.setSelected(true);
			replay = true;
		}		
	}
	
	void stopReplay() {
		if (caller != null) {
			caller.stop();
			// caller must be cleared before setEnabled, because syncButtons keeps Prev and Next
			// disabled while caller is non-null.
			caller = null;
			simulator.setEnabledForRandom(true);
			setEnabled(true);
			replayButton.setSelected(false);
			replay = false;
		}
	}
	
	private void startRandom() {
		if (caller == null) {
			int delay = getDelay();
			setActionEnabled(REPLAY, false);
			// Random stays enabled so its toggle can stop the run, while replay, file actions and
			// navigation are disabled.
			setActionEnabled(RANDOM, true);
			setActionEnabled(LOADTRACE, false);
			setActionEnabled(SAVETRACE, false);
			setActionEnabled(PREV, false);
			setActionEnabled(NEXT, false);
			simulator.setEnabledForRandom(false);
			caller = new Timer(delay, new RandomStepper());
			caller.start();
			randomButton.setSelected(true);
			random = true;
		}
	}
	
	void stopRandom() {
		if (caller != null) {
			caller.stop();
			// As in stopReplay, clearing caller first lets setEnabled re-enable Prev and Next
			// where the position allows.
			caller = null;
			simulator.setEnabledForRandom(true);
			setEnabled(true);
			randomButton.setSelected(false);
			random = false;
		}
	}
}
