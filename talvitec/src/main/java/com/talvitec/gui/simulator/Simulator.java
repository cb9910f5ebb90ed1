/*
 * Provides an interactive step-by-step simulator panel that walks a system model through its
 * states with the help of an engine. A change of the shared system pointer rebuilds one
 * PTDisplayPanel per process, clears the trace and asks the engine for the initial state, which
 * then seeds the trace. Selecting a trace entry makes its state current and requests its enabled
 * transitions, which fill the choice list. Selecting a choice previews that transition's target
 * state and highlights its edges, and a step fetches the successor synchronously and appends it to
 * the trace. The requests field counts engine requests still in flight, and the visibleState
 * pointer pushes the state to draw to its observers.
 */
package com.talvitec.gui.simulator;

import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;
import com.talvitec.engine.RequestEnabledTransitions;
import com.talvitec.engine.RequestInitial;
import com.talvitec.engine.RequestSuccessor;
import com.talvitec.gui.Main;
import com.talvitec.gui.ModePanel;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.canvas.GraphicsElement;
import com.talvitec.model.core2.Location;
import com.talvitec.model.io2.PSWriter;
import com.talvitec.model.system.LocationVector;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.SystemTransition;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.util.MultiChooser2;
import com.talvitec.util.ObservablePointer;
import com.talvitec.util.files.FileHandle;
import com.talvitec.util.files.GUIFileFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Simulator extends JPanel implements ComponentListener {
	/**
	 * Confirmation text shown by canStoreTrace before a loaded trace replaces the current one.
	 */
	private static String LoadWarning = 
		"Storing the new trace in the simulator will\n" +
		"destroy the old one. Continue?";

	/**
	 * DIST is the gap between process panels, used by LineFlowLayout and the strut above the
	 * buttons; SPACE is the empty border around mainArea.
	 */
	private static final int DIST = 5;
	private static final int SPACE = 10;
		
	SystemInspector inspector;
	private JMenuItem processMenuItem;
	private PTDisplayPanel processDisplayPanel[];
	SystemStatePanel statePanel;
	private JPanel mainArea;
	private JMSCLog mscLog;
	private JSplitPane mainSplit;
	private ModePanel outerPanel, innerPanel;
	private JPanel controlPanel;
	private FileHandle psFile;
	private JScrollPane scrollPane;
	private JPanel stepPanel;
	JList choiceList = null;
	private Engine engine;
	/**
	 * Bounds every loop over processDisplayPanel; it is reset to 0 together with nulling the array
	 * when there is no system, so those loops then run zero times.
	 */
	private int noOfProcesses;
	ObservablePointer<TalvitecSystem> system;
	/**
	 * currentState is the trace state whose enabled transitions fill choices, while visibleState
	 * is what is drawn: either currentState or the target state of the selected choice.
	 */
	SystemState currentState;
	private ObservablePointer<SystemState> visibleState = new ObservablePointer<SystemState>();
	Trace myTrace;
	/**
	 * Replaced wholesale by setChoices, never edited in place; choiceList always shows this model.
	 */
	ChoiceModel choices;	
	/**
	 * Raised before each engine request and lowered when it completes; the asynchronous requests
	 * lower it through invokeLater. takeRandomStep refuses to step while it is above zero.
	 */
	private int requests = 0;

	@SuppressWarnings("rawtypes")
	private JButton createButton(String text, String tip, String action) {
		// The button wraps the action itself, so enabling or disabling the action through
		// setActionEnabled also enables or disables the button.
		JButton btn = new JButton(getActionMap().get(action));
		btn.setText(text);
		btn.setToolTipText(tip);
		btn.setFocusable(false);
		return btn;
	}
	
	private JLabel createCenteredLabel(String text) {
		JLabel l = new JLabel(text);
		l.setAlignmentX(Component.CENTER_ALIGNMENT);
		return l;
	}
	
	@SuppressWarnings("rawtypes")
	private void setActionEnabled(String action, boolean enabled) {
		// An unknown action key yields null and the call does nothing.
		Action act = getActionMap().get(action);
		if (act != null) {
			act.setEnabled(enabled);
		}
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Simulator(SystemInspector theFrame, ObservablePointer<TalvitecSystem> theSystem, Engine theEngine) {
		super(new BorderLayout());
		
		inspector = theFrame;
		engine = theEngine;
		system = theSystem;
		myTrace = new Trace(this, null);
		choices = new ChoiceModel(new Vector());
		myTrace.getSelectionModel().addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					traceSelectionChanged();
				}
			}
		);

		// Actions -----------------------------------------------------------
		
		ActionMap actions = getActionMap();

		actions.put("selectPrev", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Moves the selection up one entry; with no selection (-1) it jumps to the last
				// entry. Example with 3 choices: pos 2 gives 1, pos 0 stays put, pos -1 gives 2.
				int pos = choiceList.getSelectedIndex();
				if (pos > 0 && pos < choices.getSize()) {
					choiceList.setSelectedIndex(pos - 1);
				}
				if (choices.getSize() > 0 && (pos == -1 || pos > choices.getSize())) {
					choiceList.setSelectedIndex(choices.getSize() - 1);
				}
			}
		});

		
		actions.put("selectNext", new AbstractAction() { // X
			public void actionPerformed(ActionEvent e) {
				int pos = choiceList.getSelectedIndex();
				// Moves the selection down one entry and stops at the end; with no selection it
				// jumps to the first. Example with 3 choices: pos 1 gives 2, pos 2 stays, pos -1
				// gives 0.
				if (pos >= 0 && pos < choices.getSize() - 1) {
					choiceList.setSelectedIndex(pos + 1);
				}
				if (choices.getSize() > 0 && (pos == -1 || pos > choices.getSize())) {
					choiceList.setSelectedIndex(0);
				}
			}
		});

		actions.put("step", new AbstractAction() { // enter
			public void actionPerformed(ActionEvent e) {
				takeStep();
			}
		});

		// Clearing the selection makes choiceSelectionChanged show the current state and disable
		// step; with nothing selected, the lead index is reselected if it is still in range.
		actions.put("toggle", new AbstractAction() { // space
			public void actionPerformed(ActionEvent e) {
				if (choices.getSize() > 0) {
					int idx = choiceList.getSelectedIndex();
					if (idx == -1) {
						idx = choiceList.getLeadSelectionIndex();
						if (idx >= 0 && idx < choices.getSize()) {
							choiceList.setSelectedIndex(idx);
						}
					} else {
						choiceList.clearSelection();
					}
				}
			}
		});

		// The trace's own action objects are reused here, so the shortcuts and the trace's
		// controls trigger the same actions and share their enabled state.
		actions.put("prev", myTrace.getActionMap().get("prev"));
		actions.put("next", myTrace.getActionMap().get("next"));
		actions.put("first", myTrace.getActionMap().get("first"));
		actions.put("last", myTrace.getActionMap().get("last"));
		actions.put("replay", myTrace.getActionMap().get("replay"));
		actions.put("random", myTrace.getActionMap().get("random"));

		// Shortkeys ---------------------------------------------------------

		InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		inputMap.put(KeyStroke.getKeyStroke("Z"), "selectPrev");
		inputMap.put(KeyStroke.getKeyStroke("X"), "selectNext");
		inputMap.put(KeyStroke.getKeyStroke("Q"), "prev");
		inputMap.put(KeyStroke.getKeyStroke("A"), "next");
		inputMap.put(KeyStroke.getKeyStroke("P"), "replay");
		inputMap.put(KeyStroke.getKeyStroke("R"), "random");
		inputMap.put(KeyStroke.getKeyStroke("F"), "first");
		inputMap.put(KeyStroke.getKeyStroke("L"), "last");
		inputMap.put(KeyStroke.getKeyStroke("ENTER"), "step");
		inputMap.put(KeyStroke.getKeyStroke("SPACE"), "toggle");

		// Layout ------------------------------------------------------------
		
		JPanel buttonPanel = new JPanel(new GridLayout(1, 0)); // row with
																// horizontal
																// sizing
		buttonPanel.add(createButton("Next", "Perform selected transition.", "step"));
        // Reset is the trace's "first" action, which moves the trace selection back to the start.
        buttonPanel.add(createButton("Reset", "Reset system to inital state.", "first"));
        
		JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		wrapper.add(buttonPanel);

		// The state panel shares the visibleState pointer, so it follows the same previews as the
		// process views.
		statePanel = new SystemStatePanel(system, visibleState);
		
        choiceList = new JList(choices);
		choiceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		choiceList.setVisibleRowCount(2);
		
        choiceList.addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                        choiceSelectionChanged();
                }
            }
        );
		
		// A double click only steps when the step action is enabled, which choiceSelectionChanged
		// ties to a valid selection.
		choiceList.addMouseListener(
				new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						if (e.getClickCount() == 2) {
							Action action = getActionMap().get("step");
							if (action.isEnabled()) {
								action.actionPerformed(null);
							}
						}
					}
				}
			);

    	JScrollPane choiceScrollPane = new JScrollPane(choiceList); 
		choiceScrollPane.setPreferredSize(new Dimension(40, 42));
		
		Box top = new Box(BoxLayout.Y_AXIS);
		top.add(Box.createVerticalStrut(DIST));
		top.add(wrapper);

		stepPanel = new JPanel();
		stepPanel.setLayout(new BorderLayout());
		stepPanel.add(choiceScrollPane, BorderLayout.CENTER);
		stepPanel.add(top, BorderLayout.SOUTH);

		controlPanel = createControlPanel();
		
		// The MSC log shares the trace's model and selection model, so it shows the same trace and
		// the same selected entry.
		mscLog = new JMSCLog(system, myTrace.getModel(), myTrace.getSelectionModel());
		
		mainArea = new JPanel();
		mainArea.setBorder(new EmptyBorder(SPACE, SPACE, SPACE, SPACE));
		mainArea.setBackground(GraphicsElement.PROCESS_FILL_COL);
		
		psFile = new FileHandle(inspector, "Encapsulated Postscript File");
		psFile.addFilter(new GUIFileFilter("eps", "Encapsulated PS File"));
		scrollPane = new JScrollPane(mainArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Swing's EnableWindowBlit client property asks the viewport to scroll by copying pixels;
		// together with the 32-pixel unit increments it applies to the diagram area.
		scrollPane.getViewport().putClientProperty("EnableWindowBlit", Boolean.TRUE);
		scrollPane.getVerticalScrollBar().setUnitIncrement(32);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(32);
		// Process diagrams sit above the MSC log; systemChanged later puts the divider at 70% of
		// the height.
		mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, mscLog);
		mainSplit.setOneTouchExpandable(true);
		
		// Two nested ModePanels: the outer one holds the control panel and the inner one, and the
		// inner one holds the variables panel and the split. closing() consults both.
		innerPanel = new ModePanel();
		innerPanel.setLeftComponent(statePanel, "Variables");
		innerPanel.setMainArea(mainSplit);
		innerPanel.resetToPreferredSizes();

		outerPanel = new ModePanel();
		outerPanel.addComponentListener(this);
		outerPanel.setLeftComponent(controlPanel, "Simulation Control");
		outerPanel.setMainArea(innerPanel);
		outerPanel.resetToPreferredSizes();
		
		add(outerPanel, BorderLayout.CENTER);
		
		system.addObserver(
			new Observer() {
				public void update(Observable o, Object arg) {
					systemChanged();
				}
			}
		);
		
		// Called once directly so a system already present at construction is shown without
		// waiting for a pointer change.
		systemChanged();
		
		// The observer's argument is passed on as the old state; visibleStateChanged reads the new
		// state from the pointer instead.
		visibleState.addObserver(
			new Observer() {
				public void update(Observable o, Object arg) {
					visibleStateChanged((SystemState)arg);
				}
			}
		);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setMenuBar(JMenuBar menuBar) {
		// Takes the fourth top-level menu element as the View menu, so the menu bar must already
		// hold at least four menus.
		JMenu viewMenu = (JMenu)menuBar.getSubElements()[3];
		processMenuItem = new JMenuItem("Processes...");
		viewMenu.addSeparator();
		viewMenu.add(processMenuItem);
		processMenuItem.setEnabled(noOfProcesses > 0);
		processMenuItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					selectVisibleProcesses();
				}
			}
		);
		statePanel.setMenuBar(menuBar);
	}

	private TalvitecSystem getSystem() {
		return system.get();
	}

    @SuppressWarnings("rawtypes")
	private class GetInitial extends RequestInitial {

        public GetInitial(TalvitecSystem system) {
            super(system);
        }

        /**
         * The trace is reinitialised with the system current at run time together with the
         * returned initial state.
         */
        public void finished(final SystemState init) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    myTrace.reinit(getSystem(), init);
                    requests--;
                }

            });
        }

        /**
         * Only engine errors are reported to the user; any other throwable is passed on to the
         * caller once the request is released.
         */
        public void error(Throwable exception) throws Throwable {
            if (!(exception instanceof EngineException)) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        requests--;
                    }
                });
                // The decrement is queued before the rethrow, so the request is still released
                // while the throwable propagates.
                throw exception;
            }
            final String msg = exception.getMessage();
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    requests--;
                    Main.infoError.errorMessage("Cannot retrieve initial state: " + msg);
                }

            });
        }

    }

	/**
	 * The counter is raised before the request is sent; with no system, nothing is requested.
	 */
	void loadInitialState() {
		if (getSystem() != null) {
			requests++;
			engine.request(new GetInitial(getSystem()));
		}
	}
	
	/**
	 * Transitions sit above the trace with weighty 0.3 and 0.7, so extra height is shared 3:7
	 * between them; stepPanel, choiceList and myTrace must already exist.
	 */
	private JPanel createControlPanel() {
		JLabel label = createCenteredLabel("Enabled Transitions");
		
		Box transitionBox = new Box(BoxLayout.Y_AXIS);
		transitionBox.add(label);
		transitionBox.add(Box.createVerticalStrut(6));
		transitionBox.add(stepPanel);

		// The mnemonic moves keyboard focus to the choice list via its label.
		label.setLabelFor(choiceList);
		label.setDisplayedMnemonic('E');

		Box traceBox = new Box(BoxLayout.Y_AXIS);
		traceBox.add(Box.createVerticalStrut(11));
		traceBox.add(createCenteredLabel("Simulation Trace"));
		traceBox.add(Box.createVerticalStrut(6));
		traceBox.add(myTrace);

		JPanel panel = new JPanel(new GridBagLayout());

		panel.setBorder(new EmptyBorder(12,12,11,11));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 1.0;
		gbc.weighty = 0.3;
		panel.add(transitionBox, gbc);
		gbc.gridy = 1;
		gbc.weighty = 0.7;
		panel.add(traceBox, gbc);
		return panel;
	}
	
	/**
	 * An unknown process name gives index -1 and is ignored; otherwise the index is used directly
	 * into processDisplayPanel.
	 */
	public void hideProcess(String name) {
		int index = getSystem().getProcessIndex(name);
		if (index > -1) {
			processDisplayPanel[index].setVisible(false);
			mainArea.revalidate();
			mainArea.repaint();
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setTrace(Vector tail, Vector cycle) {
		myTrace.setTrace(tail, cycle);
		traceSelectionChanged();
	}
	
	public boolean canStoreTrace() {
		// Returns true only when Yes is chosen; No or closing the dialog returns false.
		return JOptionPane.showConfirmDialog(inspector, LoadWarning, "Load Trace", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}
	
	public void setEnabledForRandom(boolean enabled) {
		// Step is enabled only if the caller allows it and a transition is selected.
		setActionEnabled("step", enabled && getTransition() != null);
		inspector.getVerifier().setEnabled(enabled);
	}
	
	public void setEnabledForMC(boolean enabled) {}

	public void setEnabledAll(boolean enabled) {}
		
	/**
	 * Each zoom method applies to every panel and then revalidates so the flow layout recomputes
	 * sizes.
	 */
	public void increaseZoom() {
		for (int i = 0; i < noOfProcesses; i++) {
			processDisplayPanel[i].increaseZoom();
		}
		mainArea.revalidate();
	}
	
	public void decreaseZoom() {
		for (int i = 0; i < noOfProcesses; i++) {
			processDisplayPanel[i].decreaseZoom();
		}
		mainArea.revalidate();
	}

	public void normalZoom() {
		for (int i = 0; i < noOfProcesses; i++) {
			processDisplayPanel[i].normalZoom();
		}
		mainArea.revalidate();
	}
	
	public void setZoom(float zoom) {
		for (int i = 0; i < noOfProcesses; i++) {
			processDisplayPanel[i].setZoom(zoom);
		}
		mainArea.revalidate();
	}
	
	public void printSystem() {}
	
	public boolean closing() {
		return outerPanel.closing() && innerPanel.closing();
	}

	/**
	 * Panel i is built from process i, which keeps panel indices equal to process indices as used
	 * by visibleStateChanged and updateSelectedTransition.
	 */
	private void initialiseProcessViews() {
		TalvitecSystem system = getSystem();
		noOfProcesses = system.getNoOfProcesses();
		processMenuItem.setEnabled(noOfProcesses > 0);
		mainArea.removeAll();
		mainArea.setLayout(new LineFlowLayout(FlowLayout.LEFT, DIST, DIST));
		processDisplayPanel = new PTDisplayPanel[noOfProcesses];
		for (int i = 0; i < noOfProcesses; i++) {
			processDisplayPanel[i] = new PTDisplayPanel(this, system.getProcess(i).getName(), system.getProcess(i).getTemplate(), system.getProcess(i).getTranslator());
			mainArea.add(processDisplayPanel[i]);
		}		
	}
	
	/**
	 * MultiChooser2 edits the visible array in place; the panels are changed only when it returns
	 * true.
	 */
	public void selectVisibleProcesses() {
		String[] processes = new String[noOfProcesses];
		boolean[] visible = new boolean[noOfProcesses];
		for (int i = 0; i < noOfProcesses; i++) {
			processes[i] = getSystem().getProcess(i).getName();
			visible[i] = processDisplayPanel[i].isVisible();
		}
		if (MultiChooser2.show(inspector, "Visible Processes", processes, visible)) {
			for (int i = 0; i < noOfProcesses; i++) {
				processDisplayPanel[i].setVisible(visible[i]);
			}
			mainArea.revalidate();
			mainArea.repaint();
		}
	}
	
	/**
	 * Clears the trace and diagrams, then either rebuilds the views and asks for the initial
	 * state, or zeroes the process data when the pointer holds no system. normalZoom afterwards
	 * affects only the panels just built.
	 */
	public void systemChanged() {
		myTrace.reinit(null, null);
		mainArea.removeAll();
		if (getSystem() != null) {
			initialiseProcessViews();
			loadInitialState();
			if (mainSplit != null) {
				mainSplit.setDividerLocation(0.7);
			}
			setEnabledAll(true);
		} else {
			noOfProcesses = 0;
			processDisplayPanel = null;
			setEnabledAll(false);
		}
		normalZoom();
		repaint();
	}

	/**
	 * Returns null when nothing is selected or the selection lies outside the current choices.
	 */
	SystemTransition getTransition() {
		int idx = choiceList.getSelectedIndex();
		if (idx >= 0 && idx < choices.getSize()) {
			return choices.getTransition(idx);
		} else {
			return null;
		}	
	}

	private SystemState getCurrentState() {
		return currentState;
	}
	
	private SystemState getVisibleState() {
		return visibleState.get();
	}
	
	private void setCurrentState(SystemState state) {
		currentState = state;
	}
	private void setVisibleState(SystemState state) {
		visibleState.set(state);
	}
			
	/**
	 * A transition entry is traced back to the entry before it, which is used as the state;
	 * example: for a trace s0, t1, s1, index 1 selects element 0.
	 */
	void traceSelectionChanged() {
		int index = myTrace.getIndex();
		TraceModel model = myTrace.getModel();
		if (index >= 0 && index < model.getSize()) {
			if (model.isTransition(index)) {
				index--;
			}
			final SystemState state = (SystemState)model.getElementAt(index);
			// If the state is already current, its choices are still valid, so only the selection
			// is synced and no engine request is made.
			if (state.equals(getCurrentState())) {
				syncChoiceSelection();
				return;
			}
			// Old choices are dropped first, so the stale transitions of the previous state are
			// not shown while the engine answers.
			choiceList.clearSelection();
			setChoices(new Vector());
			setCurrentState(state);
			setVisibleState(state);
			if (engine.isConnected() && state != null) {
                requests++;
                // The result is applied on the event thread, where the list is filled and then
                // synced with the trace; an error only releases the counter before rethrowing.
                engine.request(new RequestEnabledTransitions(getSystem(), state) {
	                    		@SuppressWarnings("rawtypes")
								public void finished(final Vector v) {
	                			SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										setChoices(v);
										syncChoiceSelection();
		                				requests--;
									}
	                			});
	                		}
	                		public void error(Throwable exception) throws Throwable {
                    			SwingUtilities.invokeLater(new Runnable() {
									public void run() {
		                				requests--;
									}
		                		});
	                			throw exception;
	                		}
                    	}
                    );
			}
		} else {
			setCurrentState(null);
			setVisibleState(null);
			choiceList.clearSelection();
			setChoices(new Vector());
		}
	}

	/**
	 * A valid choice previews its target state and enables step; otherwise the current state is
	 * shown and step is disabled.
	 */
	void choiceSelectionChanged() {
		int pos = choiceList.getSelectedIndex();
		if (pos >= 0 && pos < choices.getSize()) {
			setVisibleState(choices.getState(pos));
			setActionEnabled("step", true);
		} else {
			setVisibleState(getCurrentState());
			setActionEnabled("step", false);
		}
		updateSelectedTransition();
	}

	/**
	 * Makes the list mirror the trace: a selected transition entry selects the same transition
	 * among the choices, the last entry gets a random pick, and any other entry clears the
	 * selection.
	 */
	void syncChoiceSelection() {
		int pos;
		int index = myTrace.getIndex();
		TraceModel model = myTrace.getModel();
		if (index >= 0 && index < model.getSize()) {
			if (model.isTransition(index)) {
				SystemTransition trans = (SystemTransition)model.getElementAt(index);
				pos = choices.getIndexOf(trans);
				if (pos >= 0 && pos < choices.getSize()) {
					choiceList.setSelectedIndex(pos);
					choiceList.ensureIndexIsVisible(pos);
					choiceList.revalidate();
				}
			} else if (model.isLast(index)) {
				// At the end of the trace, preselect a random successor.
				pos = (int)(choices.getSize() * Math.random());
				choiceList.setSelectedIndex(pos);
				choiceList.ensureIndexIsVisible(pos);
				choiceList.revalidate();
			} else {
				choiceList.clearSelection();
			}
		} else {
			choiceList.clearSelection();
		}
	}
	
	/**
	 * Entry i of the location vector is drawn by panel i; a null state clears the marked location
	 * in every panel.
	 */
	private void visibleStateChanged(SystemState old) {
		SystemState state = getVisibleState();
		if (state != null) {
			LocationVector loc = state.getLocationVector();
			for (int i = 0; i < noOfProcesses; i++) {
				processDisplayPanel[i].setLocation(loc.get(i).getLocation());
			}
		} else {
			for (int i = 0; i < noOfProcesses; i++) {
				processDisplayPanel[i].setLocation((Location)null);
			}
		}
	}

	/**
	 * All edge highlights are cleared first, then each edge of the selected transition is marked
	 * in the panel of the process that owns it.
	 */
	private void updateSelectedTransition() {
		for (int i = 0; i < noOfProcesses; i++) {
			processDisplayPanel[i].setEdge(null);
		}
		int index = choiceList.getSelectedIndex();
		if (index >= 0 && index < choices.getSize()) {
			SystemTransition t = choices.getTransition(index);
			for (SystemEdge edge : t.getEdges()) {
				processDisplayPanel[edge.getProcess().getIndex()].setEdge(edge.getEdge());
			}
			// The state panel's restricted-zone flag is on exactly while a choice is selected.
			statePanel.setRestrictedZoneFlag(true);
		} else {
			statePanel.setRestrictedZoneFlag(false);
		}
	}
	
	void saveTemplatePostscript(PTDisplayPanel panel) {
		// Writing needs a chosen file and, if it already exists, a confirmed overwrite; the stream
		// is closed in finally and any exception becomes an error message.
		if (psFile.ask("Save Postscript")
				&&
				(!psFile.exists() ||
				 Main.choiceError.errorMessage("Overwrite " + psFile.getName() + "?"))) {
			// OK! Write the file.
			try {
				Rectangle2D bnds = panel.view.getModelBounds();
				OutputStream out = psFile.outStream();
				try {
					panel.template.accept(new PSWriter(out, "", bnds, panel.translator));
				} finally {
					out.close();
				}
			} catch (Exception e) {
				Main.infoError.errorMessage("Error Saving Templates as Postscript: " + e.getMessage());
			}
		}
	}

    @SuppressWarnings("rawtypes")
	SystemState getSuccessor(SystemTransition t) {
        ObservablePointer result = new ObservablePointer();
    	requests++;
    	engine.request(new RequestSuccessor(getSystem(), getCurrentState(), t) {
    		public void finished(SystemState s) {
        		result.pointTo(s);
    		}
    	});
    	engine.waitUntilIdle();
    	requests--;
    	return (SystemState)result.dereference();
    }
	
	public void setChoices(@SuppressWarnings("rawtypes") Vector vec) {
		// JList.setModel also clears the selection, so every call resets the step preview.
		choices = new ChoiceModel(vec);
		choiceList.setModel(choices);
	}
	
	/**
	 * Needs at least one choice and a selected transition with nonzero size; the result is
	 * whatever myTrace.append returns.
	 */
	public boolean takeStep() {
		if (choices.getSize() != 0 && getTransition().getSize() != 0) {
			SystemState successor = getSuccessor(getTransition());
			if (successor == null) {
				Main.showMessageDialog(inspector, "badSuccessorNotice", JOptionPane.INFORMATION_MESSAGE);
				return false;
			} else {
				// getTransition is read again here; the selection is the same one used to compute
				// the successor.
				return myTrace.append(getTransition(), successor);
			}
		} else {
			Main.showMessageDialog(inspector, "deadlockNotice", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
	}

	public boolean takeRandomStep(double randomNumber) {
		// Returns true without stepping while engine requests are pending.
		if (requests > 0) {
			return true;
		}
		if (choices.getSize() == 0) {
			Main.showMessageDialog(inspector, "deadlockNotice", JOptionPane.INFORMATION_MESSAGE);
			return false;
		} else {
			// Maps a number in [0,1) onto the choices; example: 5 choices and 0.42 give index 2.
			int index = (int)(choices.getSize() * randomNumber);
			choiceList.setSelectedIndex(index);
			return takeStep();
		}
	}

	/**
	 * outerPanel reports its resize and visibility events here; all four handlers are empty.
	 */
	public void componentHidden(ComponentEvent e) {}
	public void componentMoved(ComponentEvent e) {}
	public void componentResized(ComponentEvent e) {}
	public void componentShown(ComponentEvent e) {}
	
}
