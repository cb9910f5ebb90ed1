/*
 * Implements the interactive editor for one template of a document: a scrollable, zoomable canvas
 * plus pointer tools that turn mouse and key events into model commands. The panel is the canvas's
 * mouse listener, converts each pointer position from view to model coordinates, and forwards the
 * event to the active ControlMode held in mode. Four modes exist: select (with move, band,
 * reconnect and delete), nail insertion, location insertion and multi-click edge insertion; the
 * creating modes build a command on press, update it while the pointer moves and commit it on
 * release. All modes share the selection, whose flags live in the view's entries, and the snap and
 * grid settings. Non-sticky tools, including those picked automatically under Alt or the middle
 * button, fall back to the saved or select tool after one use.
 */
package com.talvitec.gui.editor;

import com.talvitec.gui.Main;
import com.talvitec.gui.canvas.EdgeViewHandler;
import com.talvitec.gui.canvas.EndNailViewHandler;
import com.talvitec.gui.canvas.GraphicsElement;
import com.talvitec.gui.canvas.LabelViewHandler;
import com.talvitec.gui.canvas.LocationViewHandler;
import com.talvitec.gui.canvas.NailViewHandler;
import com.talvitec.gui.canvas.StartNailViewHandler;
import com.talvitec.gui.canvas.TemplateView;
import com.talvitec.gui.canvas.TemplateViewHandler;
import com.talvitec.gui.canvas.TransitionPointEnumeration;
import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.InsertEdgeCommand;
import com.talvitec.model.core2.InsertElementCommand;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.SetEndPointCommand;
import com.talvitec.model.core2.SetSourceCommand;
import com.talvitec.model.core2.SetTargetCommand;
import com.talvitec.model.core2.SnapCommand;
import com.talvitec.model.core2.Template;
import com.talvitec.model.core2.TranslationCommand;
import com.talvitec.model.core2.Visitor;
import com.talvitec.syntax.core.ParseError;
import com.talvitec.util.ObservablePointer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Every event goes through getMode(), so a mode must exist before the first event; the constructor
 * ensures this by selecting the select tool.
 */
public class PTEditorControl extends JPanel implements ActionListener, MouseListener, MouseMotionListener {
	/**
	 * Null until a template is set; moving, deleting and the creation modes use it directly, so
	 * they require a template to be shown.
	 */
	Template currentTemplate = null;
	TemplateView			view;
	private JScrollPane			scrollpane;
	/**
	 * Read by every mode before it turns a pointer position into model coordinates.
	 */
	private boolean				snapToGrid = true;

	/**
	 * Each type constant is the slot of its handler in the constructor's array and is also the
	 * value compared with view.getType and passed to findEntry and getEntryAt, so renumbering one
	 * means moving its handler too.
	 */
	private final static int LOCATION = 0;
	private final static int STATENAME = 1;
	private final static int INVARIANT = 2;
	private final static int TRANSITION = 3;
	private final static int GUARD = 4;
	private final static int SYNC = 5;
	private final static int ASSIGNMENT = 6;
	private final static int NAIL = 7;
	private final static int START = 8;
	private final static int END = 9;

	/**
	 * A fresh mode object is stored on every setTool, so per-mode drag state never survives a tool
	 * change.
	 */
	private ObservablePointer<ControlMode> mode = new ObservablePointer<ControlMode>();
	public final static String SELECT_TOOL = "select-select-tool";
	public final static String TRANSITION_TOOL = "select-transition-tool";
	public final static String NAIL_TOOL = "select-nail-tool";
	public final static String LOCATION_TOOL = "select-location-tool";

	/**
	 * sticky says whether the active tool stays after one use; prevTool and prevSticky hold the
	 * tool to restore after an automatic switch, and a null prevTool means none is saved.
	 */
	private boolean sticky = false;
	private String prevTool = null;
	private boolean prevSticky = false;

	public PTEditorControl() {
		super(new BorderLayout());

		// The location and edge handlers receive the types of their labels (and, for edges, of
		// start, end and nail entries), while each label handler receives a property name and its
		// owner's type.
		TemplateViewHandler[] handlers = new TemplateViewHandler[10];

		handlers[LOCATION] = new LocationViewHandler(12, INVARIANT, STATENAME);
		handlers[STATENAME] = new LabelViewHandler(10, "#location", "name", LOCATION);
		handlers[INVARIANT] = new LabelViewHandler(10, "#location", "invariant", LOCATION);
		handlers[TRANSITION] = new EdgeViewHandler(6, SYNC, GUARD, ASSIGNMENT, START, END, NAIL);
		handlers[GUARD] = new LabelViewHandler(10, "#edge", "guard", TRANSITION);
		handlers[ASSIGNMENT] = new LabelViewHandler(10, "#edge", "assignment", TRANSITION);
		handlers[SYNC] = new LabelViewHandler(10, "#edge", "synchronisation", TRANSITION);
		handlers[NAIL] = new NailViewHandler(4);
		handlers[START] = new StartNailViewHandler(4);
		handlers[END] = new EndNailViewHandler(4);

		view = new ToolTipAwareComponent(this, handlers);
		// Registering with the shared ToolTipManager is what makes Swing show tooltips for the
		// view at all.
		ToolTipManager.sharedInstance().registerComponent(view);
		// The panel, not the view, handles pointer events, so it can translate coordinates and
		// dispatch them to the mode.
		view.addMouseMotionListener(this);
		view.addMouseListener(this);

		scrollpane = new JScrollPane(view);
		scrollpane.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
		scrollpane.getVerticalScrollBar().setUnitIncrement(32);
		scrollpane.getHorizontalScrollBar().setUnitIncrement(32);
		add(scrollpane, BorderLayout.CENTER);

		//configure the delete action
		deleteAction = new AbstractAction("Delete"){
			public void actionPerformed(ActionEvent e){
				getMode().actionPerformed(e);
			}
		};
		deleteAction.putValue(Action.ACTION_COMMAND_KEY, "Delete");
		// Backspace and Delete fire the same action with command "Delete", which reaches the
		// active mode's actionPerformed; the bindings act only while the panel has focus, which
		// mousePressed requests.
		registerKeyboardAction(deleteAction,
			"Delete", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(deleteAction,
			"Delete", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);

		// Sets the initial mode that every event handler depends on.
		setTool(SELECT_TOOL, true);
		setFocusable(true);
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e){
				// Recentres the drawing whenever the panel is resized.
				view.center();
				view.repaint();
			}
		});
	}

	public void setDocument(Document document) {
		// Drops the old template first so selection and view state refer to nothing from the
		// previous document.
		setTemplate(null);
		view.setDocument(document);
	}

	public void setTemplate(Template template) {
		// Clearing must come before view.setTemplate, since it walks the entries of the template
		// still shown.
		selection.clear();
		view.setTemplate(template);
		currentTemplate = template;
		// A new template always starts with the sticky select tool, discarding any pending
		// creation.
		setTool(SELECT_TOOL, true);
	}

	public void setSnapToGrid(boolean snap) {
		snapToGrid = snap;
	}

	public boolean getSnapToGrid() {
		return snapToGrid;
	}

	public void coarserGrid() {
		// The snap diameter follows these changes because it is derived from the grid size.
		view.setGridSize(view.getGridSize() + GraphicsElement.GRIDCHANGE);
	}

	public void tighterGrid() {
		view.setGridSize(view.getGridSize() - GraphicsElement.GRIDCHANGE);
	}

	private int getSnapDiameter() {
		// Integer division: a grid smaller than SNAP_PER_GRID yields 0, and snapValue then only
		// truncates.
		return view.getGridSize() / GraphicsElement.SNAP_PER_GRID;
	}

	public void setGridOn(boolean on) {
		view.setGridOn(on);
	}

	public boolean getGridOn() {
		return view.getGridOn();
	}

	/**
	 * Rounds coord to the nearest multiple of the snap diameter, halves rounding up, for
	 * non-negative input: with diameter 10, 23.0 gives 5 + 23.0 = 28.0, cast to 28, 28/10 = 2,
	 * times 10 = 20; 25.0 gives 30. The cast happens before the integer division, so the fraction
	 * is dropped first.
	 */
	int snapValue(double coord) {
		int snapDiameter = getSnapDiameter();

		if (snapDiameter > 0)
			return	(int)(snapDiameter/2 + coord) / snapDiameter * snapDiameter;
		else
			return (int)coord;
	}

	public void snapify() {
		if (currentTemplate != null) {
			Document doc = currentTemplate.getDocument();

			// Aligns the whole template in one command run through the document.
			doc.execute(new SnapCommand(currentTemplate, getSnapDiameter()));
		}
	}

	public void normalZoom() {
		setZoom(Main.defaultEditorZoom);
	}

	public void increaseZoom() {
		// (8z + 2)/8 equals z + 0.25, so 1.0 becomes 1.25.
		setZoom((8.0*getZoom() + 2.0)/8.0);
	}

	public void decreaseZoom() {
		// Subtracts a quarter but never goes below 0.25: 0.4 gives max(0.15, 0.25) = 0.25.
		setZoom(Math.max((8.0*getZoom() - 2.0)/8.0, 0.25));
	}

	public void setZoom(double zoom) {
		view.setZoom(zoom);
	}

	public double getZoom() {
		return	view.getZoom();
	}

	public void zoomToFit() {
		// Does nothing when the template has no entries.
		if (view.getEntryCount() != 0) {
			Dimension	bnds = scrollpane.getViewport().getExtentSize();
			Dimension	pref = view.getRealSize();
			// Picks the largest zoom that fits both axes in the visible area less a 20-pixel
			// margin: an 820×620 viewport and a 400×300 drawing give x = 2.0, y = 2.0, zoom 2.0.
			double		x = (bnds.getWidth() - 20.0) / pref.getWidth();
			double		y = (bnds.getHeight() - 20.0) / pref.getHeight();

			setZoom(Math.min(x, y));
		}
	}

	public ObservablePointer getTool() {
		// Hands out the pointer itself rather than the current mode.
		return mode;
	}
	
	public String getToolId() {
		return getMode().getId();
	}

	public void setSticky(boolean v) {
		sticky = v;
	}

	public boolean isSticky() {
		return sticky;
	}

	//Implements the autoselecting of tools based on the element under the pointer
	private void autoSelectTool(Point2D pos) {
		//Remember last tool
		if (prevTool == null) {
			// Only the first automatic switch records the user's tool; later switches would
			// otherwise overwrite it with an automatic one.
			prevTool = getToolId();
			prevSticky = isSticky();
		}
		//Determine which tool to use
		int idx = view.getEntryAt(pos.getX(), pos.getY());
		if (idx == -1)
			setTool(LOCATION_TOOL, false);
		else {
			int type = view.getType(idx);
			if (type == TRANSITION)
				setTool(NAIL_TOOL, false);
			else if (type  == LOCATION)
				setTool(TRANSITION_TOOL, false);
			else
				setTool(SELECT_TOOL, false);
		}
	}

	/**
	 * Deactivates the old mode before creating the new one, so a pending edge in TransitionMode is
	 * cancelled. An unknown id creates no mode: the old one is deactivated and then activated
	 * again.
	 */
	public void setTool(String id, boolean isSticky) {
		setSticky(isSticky);
		// mode is null only during construction.
		if (mode.get() != null) getMode().deactivate();
		if (SELECT_TOOL.equals(id))
			mode.set(new SelectMode());
		else if (NAIL_TOOL.equals(id))
			mode.set(new NailMode());
		else if (TRANSITION_TOOL.equals(id))
			mode.set(new TransitionMode());
		else if (LOCATION_TOOL.equals(id))
			mode.set(new LocationMode());
		getMode().activate();
	}

	/**
	 * Called when a tool finishes an action: restores a tool saved by autoSelectTool, otherwise
	 * returns a non-sticky tool to the sticky select tool; a sticky tool stays.
	 */
	public void selectDefaultTool() {
		if (prevTool != null) {
			setTool(prevTool, prevSticky);
			prevTool = null;
			prevSticky = false;
		} else if (!sticky)
			setTool(SELECT_TOOL, true);
	}
	
	private ControlMode getMode() {
		return mode.get();
	}

	///////////////////////////////////////////////////////////////
	//
	//	Selection tool
	//
	///////////////////////////////////////////////////////////////

	class Selection {
		void clear() {
			int count = view.getEntryCount();
			for(int i = 0; i < count; i++)
				unselect(i);
		}

		public void unselect(int i) {
			set(i, false);
		}

		public void select(int i) {
			set(i, true);
		}

		public void toggle(int i) {
			set(i, !view.isSelected(i));
		}

		public boolean get(int i) {
			// -1, the no-entry result of getEntryAt and findEntry, reads as unselected, so lookup
			// results can be tested directly.
			return i > -1 ? view.isSelected(i) : false;
		}

		public void set(int i, boolean b) {
			view.setSelected(i, b);
		}

		public void set(boolean[] p) {
			// The array must hold one flag per entry; this is checked only when assertions are
			// enabled.
			assert(p.length == view.getEntryCount());
			for(int i = 0; i < p.length; i++)
				set(i, p[i]);
		}

		public void toggle(boolean[] p) {
			assert(p.length == view.getEntryCount());
			// Flips only the entries whose flag is true.
			for(int i = 0; i < p.length; i++)
				if (p[i]) toggle(i);
		}
	}
	Selection selection = new Selection();

	/**
	 * Selection tool: a press decides two pending sub-actions, onDrag, started on the first
	 * left-button drag, and current, run on release unless a drag replaced it.
	 */
	class SelectMode extends ControlMode {
		/**
		 * Base for the sub-actions of one press-drag-release gesture; both handlers do nothing
		 * unless overridden.
		 */
		class Mode {
			void mouseDragged(MouseEvent e, Point2D pos) {}
			void mouseReleased(MouseEvent e, Point2D pos) {}
		}

		/** The editor this mode works in. */
		PTEditorControl graph = PTEditorControl.this;

		/**
		 * False between press and release; the panel switches tools automatically only while the
		 * mode is idle.
		 */
		private boolean idle = true;
		private Mode current;
		private Mode onDrag;

		boolean hasNails(Edge edge) {
			// An edge's child nodes are its nails, so a first child means at least one nail.
			return edge.getFirst() != null;
		}

		/**
		 * Grows a selection along the model: a location pulls in its name and invariant labels and
		 * each edge whose two end locations are both marked; an edge pulls in its guard,
		 * synchronisation and assignment labels and all its nails. Both implementations of mark
		 * ignore the -1 that findEntry can return.
		 */
		abstract class MarkRelatedVisitor extends AbstractVisitor {
			public abstract void mark(int i);
			public abstract boolean isMarked(int i);

			public void visitLocation(Location location) throws Exception {
				mark(view.findEntry(location.getProperty("name"), STATENAME));
				mark(view.findEntry(location.getProperty("invariant"), INVARIANT));
				Template template = location.getTemplate();
				for (Node node = template.getFirst(); node != null; node = node.getNext())
					if (node instanceof Edge) {
						Edge edge = (Edge)node;
						Location source = edge.getSource();
						Location target = edge.getTarget();
						// An edge joins only once both of its ends are marked, so selecting one
						// location leaves edges to unselected neighbours out; a self loop has the
						// same location at both ends and joins at once.
						if (source == location || target == location) {
							int i = view.findEntry(source, LOCATION);
							if (isMarked(i)) {
								i = view.findEntry(target, LOCATION);
								if (isMarked(i)) {
									i = view.findEntry(edge, TRANSITION);
									mark(i);
								}
							}
						}
					}
			}

			public void visitEdge(Edge edge) throws Exception {
				mark(view.findEntry(edge.getProperty("guard"), GUARD));
				mark(view.findEntry(edge.getProperty("synchronisation"), SYNC));
				mark(view.findEntry(edge.getProperty("assignment"), ASSIGNMENT));

				for (Node node = edge.getFirst(); node != null; node = node.getNext())
					mark(view.findEntry(node, NAIL));
			}
		}

		/**
		 * Selects the entry and then, through the visitor, every related entry not yet selected;
		 * the selected check in mark stops the recursion. Selecting two linked locations in turn:
		 * the second one's visit finds the first already marked and adds the edge between them.
		 */
		void select(int i) {
			selection.select(i);
			Element e = (Element)view.getElement(i);
			// If an edge or location has been selected, select potentially
			//touched locations, edges, nails, name, guard, synchronisation, or assignment
			e.acceptSafe(new MarkRelatedVisitor() {
				public boolean isMarked(int i) {
					return selection.get(i);
				}
				public void mark(int i) {
					if (i != -1 && !selection.get(i))
						SelectMode.this.select(i);
				}
			});
		}

		/**
		 * Rubber-band selection. set holds the flags wanted for the current rectangle and old
		 * those applied at the previous drag step; each step toggles only entries whose flag
		 * changed, so entries the band never touches keep their earlier state, and with Control
		 * held the entries it sweeps are toggled.
		 */
		class Band extends Mode {
			private boolean[]	set;
			private boolean[]	old;
			private int		count;
			private Point2D	down;

			Band(Point2D pos) {
				// Cloned because translate reuses one Point2D for every event, which would
				// otherwise move the anchor with the pointer.
				down = (Point2D)pos.clone();
				// The entry count is fixed at press; the arrays assume it does not change during
				// the drag.
				count = view.getEntryCount();
			}

			/**
			 * True when the flag is set and the toggle step will leave the entry selected: an
			 * unselected entry with old false flips on, a selected one with old true stays.
			 */
			boolean willBeSelected(int i) {
				return set[i] && selection.get(i) == old[i];
			}

			void mark(int i) {
				if (i > -1) {
					// Chooses the flag that ends with the entry selected after the toggle step: if
					// it is selected, set equals old and nothing flips; if not, set differs from
					// old and it flips on.
					set[i] = (selection.get(i) ? old[i] : !old[i]);
					markRelated(i);
				}
			}

			void markRelated(int i) {
				Element e = (Element)view.getElement(i);

				// If an edge or location has been selected, select touched
				//locations, edges, nails, name, guard, synchronisation, or assignment
				e.acceptSafe(new MarkRelatedVisitor() {
					public boolean isMarked(int i) {
						return willBeSelected(i);
					}
					public void mark(int i) {
						Band.this.mark(i);
					}
				});
			}

			void mouseDragged(MouseEvent e, Point2D pos) {
				double x = Math.min(down.getX(), pos.getX());
				double y = Math.min(down.getY(), pos.getY());
				double width = Math.abs(pos.getX() - down.getX());
				double height = Math.abs(pos.getY() - down.getY());

				// Made on the first drag, so a press without motion allocates nothing.
				if (set == null) {
					set = new boolean[count];
					old = new boolean[count];
				}

				view.setBand(x, y, width, height);
				// Fills set with the entries inside the rectangle.
				view.getEntriesIn(x, y, width, height, set);

				//Edge start and end points are never band-selected
				for (int i = 0; i < count; i++) {
					int type = view.getType(i);
					if (type == START || type == END)
						set[i] = false;
					// Related entries of those the band will select are forced on, even outside
					// the rectangle.
					if (willBeSelected(i)) {
						markRelated(i);
					}
				}

				// Applies only the changes since the previous step and remembers them, so
				// shrinking the band undoes earlier toggles.
				for (int i = 0; i < count; i++) {
					if (set[i] != old[i])
						selection.toggle(i);
					old[i] = set[i];
				}
			}

			void mouseReleased(MouseEvent e, Point2D pos) {
				view.clearBand();
			}
		}

		/**
		 * Drags every selected element that has coordinates by the distance the grabbed element
		 * moves.
		 */
		class Move extends Mode {
			private double			diffX;
			private double			diffY;
			private Element		element;
			private TranslationCommand	command;

			Move(int i, Point2D pos) {
				element = (Element)view.getElement(i);
				// Offset from the element's anchor to the pointer, so the element keeps its grip
				// point: anchor x 100 grabbed at 107 gives diffX 7.
				diffX = pos.getX() - (Integer)element.getPropertyValue("x");
				diffY = pos.getY() - (Integer)element.getPropertyValue("y");
			}

			/**
			 * Shifts an element by the delta only when it has both coordinates.
			 */
			private void move(Element element, int xd, int yd) {
				Integer x = (Integer)element.getPropertyValue("x");
				Integer y = (Integer)element.getPropertyValue("y");

				if (x != null && y != null) {
					element.setProperty("x", x + xd);
					element.setProperty("y", y + yd);
				}
			}

			void mouseDragged(MouseEvent e, Point2D pos) {
				// Built on the first drag, not at press, so a click without motion changes
				// nothing; it captures the selected elements that have both x and y.
				if (command == null) {
					Document		doc = currentTemplate.getDocument();
					Vector<Element>	elements = new Vector<Element>();
					int			count = view.getEntryCount();

					for (int i = 0; i < count; i++) {
						Element	element = (Element)view.getElement(i);

						if (selection.get(i)
								&& element.getPropertyValue("x") != null
								&& element.getPropertyValue("y") != null) {
							elements.add(element);
						}
					}
					command = new TranslationCommand(doc, elements);
				}

				// Continuing the example: the pointer at 131 gives x 124, snapped with diameter 10
				// to 120; xd is then 120 − 100 = 20, and that delta goes to the command for all
				// captured elements.
				double x = pos.getX() - diffX;
				double y = pos.getY() - diffY;
				if (getSnapToGrid()) {
					x = snapValue(x);
					y = snapValue(y);
				}

				view.scrollUserSpaceRectToVisible(x, y, 0, 0);

				int xd = (int)x - (Integer)element.getPropertyValue("x");
				int yd = (int)y - (Integer)element.getPropertyValue("y");

				// Skipped when snapping leaves the grabbed element in place.
				if (xd == 0 && yd == 0) return;
				command.move(xd, yd);
			}

			void mouseReleased(MouseEvent e, Point2D pos) {
				// Move becomes current only in mouseDragged, which builds the command first, so
				// command is set here.
				command.commit();
			}
		}

		/**
		 * Runs on release after a Control-press on a selected entry without a drag, removing only
		 * that entry.
		 */
		class Deselect extends Mode {
			private int	element;

			Deselect(int i) {
				element = i;
			}

			void mouseReleased(MouseEvent e, Point2D pos) {
				selection.unselect(element);
			}
		}

		/**
		 * Runs on release after a plain press on a selected entry without a drag, narrowing the
		 * selection to it and its related entries; a drag replaces it with Move, so a
		 * multi-selection can be dragged as a whole.
		 */
		class DeselectAllAndSelect extends Mode {
			private int	element;

			DeselectAllAndSelect(int i) {
				element = i;
			}

			void mouseReleased(MouseEvent e, Point2D pos) {
				selection.clear();
				select(element);
			}
		}

		/**
		 * Drags an edge's start or end point: over a location it reconnects the edge, elsewhere it
		 * converts the end into a nail that then follows the pointer.
		 */
		class ChangeTransitionEnd extends Mode {
			private int		element;
			private int		type;
			private Edge		edge;
			private SetEndPointCommand	command;
			private boolean	hasNails;

			ChangeTransitionEnd(int i, Point2D pos) {
				// element first indexes the START or END entry; the element behind that entry is
				// the edge.
				element = i;
				type = view.getType(i);
				edge = (Edge)view.getElement(element);
				// Captured at press, so nails made during this drag do not count for the self-loop
				// rule.
				hasNails = edge.getFirst() != null;
			}
		
			void mouseDragged(MouseEvent e, Point2D pos) {
				if (command == null) {
					Document	doc = currentTemplate.getDocument();
					Edge		edge = (Edge)view.getElement(element);

					// The grabbed end decides whether the source or the target is changed.
					if (type == START)
						command = new SetSourceCommand(doc, edge);
					else
						command = new SetTargetCommand(doc, edge);
				}
				double x = pos.getX();
				double y = pos.getY();
				if (getSnapToGrid()) {
					x = snapValue(x);
					y = snapValue(y);
				}

				view.scrollUserSpaceRectToVisible(x, y, 0, 0);
				int idx = view.getEntryAt(x, y, LOCATION);
				if (idx > -1) {
					Location location = (Location)view.getElement(idx);
					// A self loop without nails is not allowed
					if (!((type == START && edge.getTarget() == location)
						|| (type == END && edge.getSource() == location))
						|| hasNails)
					{
						command.setEndPoint(location);
						// Looked up again after reconnecting so element and hover follow the
						// edge's end-point entry.
						element = view.findEntry(edge, type);
						view.setHover(element);
					}
				} else {
					// The first move off every location converts the end into a nail and tracks
					// its entry; later moves only move that nail.
					if (view.getType(element) != NAIL) {
						Nail nail = command.convertToNail((int)x,(int)y);
						element = view.findEntry(nail, NAIL);
						view.setHover(element);
					} else
						command.moveNailTo((int)x,(int)y);
				}
			}
		
			void mouseReleased(MouseEvent e, Point2D pos) {
				command.commit();
			}
		}

		private int getElementAt(Point2D pos) {
			return view.getEntryAt(pos.getX(), pos.getY());
		}

		/**
		 * Locations, edges and label properties have editors; nails and end points do not, which
		 * matches the cases in edit.
		 */
		private boolean canEdit(int idx) {
			int type = view.getType(idx);
			return type == LOCATION || type == TRANSITION ||view.getElement(idx) instanceof Property;
		}

		/**
		 * Labels are edited through their parent element and property name, locations and edges
		 * through their own dialogs; other types open nothing.
		 */
		void edit(final int idx) {
			Element element = (Element)view.getElement(idx);
			Element parent = element.getParent();
			JFrame fw = (JFrame)SwingUtilities.windowForComponent(PTEditorControl.this);

			JDialog editor;
			switch(view.getType(idx)) {
				case LOCATION:
					editor = new LocationEditor(fw, element);
					break;
				case STATENAME:
					editor = new LineEditor(fw, parent, "Edit Location Name", "name");
					break;
				case INVARIANT:
					editor = new MultiLineEditor(fw, parent, "Edit Invariant", "invariant");
					break;
				case TRANSITION:
					editor = new TransitionEditor(fw, element);
					break;
				case GUARD:
					editor = new MultiLineEditor(fw, parent, "Edit Guard", "guard");
					break;
				case SYNC:
					editor = new MultiLineEditor(fw, parent, "Edit Synchronisation", "synchronisation");
					break;
				case ASSIGNMENT:
					editor = new MultiLineEditor(fw, parent, "Edit Assignment", "assignment");
					break;
				default:
					return;
			}
			editor.setVisible(true);
		}

		/**
		 * Edit is disabled where canEdit says no, and START and END entries get no menu. The menu
		 * is placed at the raw event point, in the view's component coordinates rather than the
		 * model position.
		 */
		private void popup(MouseEvent e, final int idx) {
			Element element = (Element)view.getElement(idx);

			Action editAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					SelectMode.this.edit(idx);
				}
			};
			editAction.setEnabled(canEdit(idx));

			JPopupMenu menu;
			switch(view.getType(idx)) {
				case LOCATION:
					menu = new LocationPopupMenu((Location)element, editAction, deleteAction);
					break;
				case STATENAME:
					menu = new PopupMenuBase(element, "Name", editAction, deleteAction);
					break;
				case INVARIANT:
					menu = new PopupMenuBase(element, "Invariant", editAction, deleteAction);
					break;
				case TRANSITION:
					menu = new PopupMenuBase(element, "Edge", editAction, deleteAction);
					break;
				case GUARD:
					menu = new PopupMenuBase(element, "Guard", editAction, deleteAction);
					break;
				case SYNC:
					menu = new PopupMenuBase(element, "Synchronisation", editAction, deleteAction);
					break;
				case ASSIGNMENT:
					menu = new PopupMenuBase(element, "Assignment", editAction, deleteAction);
					break;
				case NAIL:
					menu = new PopupMenuBase(element, "Nail", editAction, deleteAction);
					break;
				default:
					return;
			}
			menu.show(view, (int)e.getPoint().getX(), (int)e.getPoint().getY());
		}

		public void mousePressed(MouseEvent e, Point2D pos) {
			// Presses of a double click are ignored here; mouseClicked opens the editor instead.
			if (e.getClickCount() > 1) return;

			idle = false;
			int element = getElementAt(pos);
			if (e.isPopupTrigger()) {
				// A popup press on an unselected entry replaces the selection with that entry
				// alone; on a selected one the whole selection stays, so the menu's delete covers
				// all of it.
				if (element > -1) {
					if (!selection.get(element))
						selection.clear();
					selection.select(element);
					popup(e, element);
				} else
					selection.clear();
			} else {
				if (element == -1) {
					if (!e.isControlDown()) {
						selection.clear();
					}
					// Empty space starts a band; without Control the band begins from an empty
					// selection.
					onDrag = new Band(pos);
				} else {
					int type = view.getType(element);

					switch(type) {
					// End points start reconnection and return early, leaving the selection
					// unchanged.
					case START:
					case END:
						onDrag = new ChangeTransitionEnd(element, pos);
						return;
					case TRANSITION:
						// An edge itself is not dragged; a press on it only changes the selection.
						onDrag = null;
						break;
					default:
						onDrag = new Move(element, pos);
					}

					// Changes for an already selected entry wait for release, so pressing one of
					// several selected elements and dragging moves them all.
					if (selection.get(element)) {
						if (e.isControlDown())
							current = new Deselect(element);
						else
							current = new DeselectAllAndSelect(element);
					} else {
						if (!e.isControlDown()) {
							selection.clear();
						}
						// An unselected entry is selected at once together with related entries,
						// so a following drag moves it with its labels and nails.
						select(element);
					}
				}
			}
		}

		public void mouseDragged(MouseEvent e, Point2D pos) {
			// Only drags with the left button act.
			if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) return;
			// The first drag promotes the pending drag action, replacing any release action chosen
			// at press.
			if (onDrag != null) {
				current = onDrag;
				onDrag = null;
			}
			if (current != null) {
				current.mouseDragged(e, pos);
			}
		}

		public void mouseReleased(MouseEvent e, Point2D pos) {
			// Swing reports the popup trigger on press on some platforms and on release on others,
			// so both handlers check it. A popup on release drops the pending modes unfinished,
			// so the popup acts on the selection as it is.
			if (e.isPopupTrigger()) {
				int element = getElementAt(pos);
				if (element > -1) popup(e, element);
			} else {
				if (current != null) {
					current.mouseReleased(e, pos);
				}
			}
			// Reset whichever branch ran, ending the gesture.
			current = null;
			onDrag = null;
			idle = true;
		}

		public void mouseEntered(MouseEvent e, Point2D pos) {}

		public void mouseExited(MouseEvent e, Point2D pos) {
			view.setHover(-1);
		}

		public void mouseMoved(MouseEvent e, Point2D pos) {
			view.setHover(view.getEntryAt(pos.getX(), pos.getY()));
		}

		public void mouseClicked(MouseEvent e, Point2D pos) {
			if (e.getClickCount() == 2) {
				int idx = getElementAt(pos);
				if (idx > -1) edit(idx);
			}
		}

		/**
		 * Deletes the selected elements: RemovalCollector walks the template with the selected
		 * set, collects the removal commands, and these run together in a single execute call.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				if ("Delete".equals(e.getActionCommand())) {
					//create a visitor which deletes elements
					final Set<Element> elements = new HashSet<Element>();
					final Vector<Command> commands = new Vector<Command>();
	
					// A self loop also goes when all its nails go, since it needs one.
					Visitor visitor = new RemovalCollector(this, elements, commands);
	
					for (int i = 0; i < view.getEntryCount(); i++) {
						if (selection.get(i)) {
							elements.add((Element)view.getElement(i));
						}
					}
					//visit elements
					currentTemplate.acceptSafe(visitor);
					//create delete command
					Command[] command = commands.toArray(new Command[commands.size()]);
					//execute
					currentTemplate.getDocument().execute(command);
				}
			} catch (Throwable t) {
				// Any failure, checked or not, propagates unchanged; rethrow never returns, and
				// the throw keyword only lets the catch block end in a throw statement.
				throw this.<RuntimeException>rethrow(t);
			}
		}

		public boolean isIdle() {
			return idle;
		}

		public String getId() {
			return SELECT_TOOL;
		}

		// Rethrows any throwable unchanged, checked ones included
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}

	///////////////////////////////////////////////////////////////
	//
	//	Nail creation tool
	//
	///////////////////////////////////////////////////////////////

	class NailMode extends ControlMode {
		private InsertElementCommand	command;
		private TransitionPointEnumeration	enumeration = new TransitionPointEnumeration();

		public NailMode() {
			// Clears both on construction and on activation, which setTool performs one after the
			// other.
			selection.clear();
		}

		public void activate() {
			selection.clear();
		}
		
		public String getId() {
			return NAIL_TOOL;
		}

		public void mouseMoved(MouseEvent e, Point2D pos) {
			int idx = view.getEntryAt(pos.getX(), pos.getY(), TRANSITION);
			view.setHover(idx);
		}

		/**
		 * Walks the edge's polyline points and returns the node after which the new nail goes:
		 * null when the first segment is touched, the first nail for the second segment, and so
		 * on. Squared distances avoid a square root, so a touch distance d is compared as d².
		 */
		private Node getNailBeforeTouchedSegment(Edge edge, double x, double y) {
			enumeration.reset(edge);
			Node nail = null;
			Point2D prevPoint = enumeration.nextElement();
			while(enumeration.hasMoreElements()) {
				Point2D currentPoint = enumeration.nextElement();
				double threshold = GraphicsElement.TRANS_TOUCH_DISTANCE;
				threshold *= threshold;
				if (Line2D.ptSegDistSq(prevPoint.getX(), prevPoint.getY(),
							currentPoint.getX(), currentPoint.getY(),
							x, y) <= threshold) {

					return nail;
				}
				prevPoint = currentPoint;
				// Advances in step with the segments: after segment k the candidate is the k-th
				// nail.
				nail = nail == null ? edge.getFirst() : nail.getNext();
			}
			// Returns null if no segment lies near the point, after failing the assertion when
			// assertions are enabled.
			assert false : "Point touches no segment";
			return null;
		}

		public void mousePressed(MouseEvent e, Point2D pos) {
			int idx = view.getEntryAt(pos.getX(), pos.getY(), TRANSITION);
			if (idx == -1 || e.getClickCount() > 1) return;
			double x = pos.getX();
			double y = pos.getY();
			if (getSnapToGrid()) {
				x = snapValue(x);
				y = snapValue(y);
			}
			//Find the nail preceding the touched segment
			Edge edge = (Edge)view.getElement(idx);
			// Hit-testing uses the raw pointer, the point getEntryAt found on the edge; the
			// snapped point may lie farther from every segment than the touch distance.
			Node position = getNailBeforeTouchedSegment(edge, pos.getX(), pos.getY());
			Nail nail = edge.createNail();
			nail.setProperty("x", (int)x);
			nail.setProperty("y", (int)y);

			command = new InsertElementCommand(edge, position, nail);

			//Select the nail
			selection.select(view.findEntry(nail, NAIL));
		}

		public void mouseDragged(MouseEvent e, Point2D pos) {
			if (command == null)
				return;

			double x = pos.getX();
			double y = pos.getY();

			if (getSnapToGrid()) {
				x = snapValue(x);
				y = snapValue(y);
			}

			command.move((int)x, (int)y);
		}

		public void mouseReleased(MouseEvent e, Point2D pos) {
			if (command != null) {
				command.commit();
				command = null;
				selection.clear();
				// Highlights any nail under the pointer once the insertion is committed.
				view.setHover(view.getEntryAt(pos.getX(), pos.getY(), NAIL));
				selectDefaultTool();
			}
		}

		public boolean isIdle() {
			return command == null;
		}
	}

	///////////////////////////////////////////////////////////////
	//
	//	Location creation tool
	//
	///////////////////////////////////////////////////////////////

	class LocationMode extends ControlMode {
		private InsertElementCommand	command;

		public String getId() {
			return LOCATION_TOOL;
		}
		
		public void activate() {
			selection.clear();
		}

		public void mousePressed(MouseEvent e, Point2D pos) {
			// Only a single click creates, so the second press of a double click adds no second
			// location.
			if (e.getClickCount() == 1) {
				double x = pos.getX();
				double y = pos.getY();
				if (getSnapToGrid()) {
					x = snapValue(x);
					y = snapValue(y);
				}
				
				Location	location = currentTemplate.createLocation();
				location.setProperty("x", (int)x);
				location.setProperty("y", (int)y);
				// Inserted directly into the template with no position node.
				command = new InsertElementCommand(currentTemplate, null, location);

				selection.select(view.findEntry(location, LOCATION));
			}
		}

		public void mouseDragged(MouseEvent e, Point2D pos) {
			if (command != null) {
				double x = pos.getX();
				double y = pos.getY();
				if (getSnapToGrid()) {
					x = snapValue(x);
					y = snapValue(y);
				}
				command.move((int)x, (int)y);
			}
		}

		public void mouseReleased(MouseEvent e, Point2D pos) {
			if (command != null) {
				command.commit();
				command = null;
				selection.clear();
				// After the commit a non-sticky tool hands back to the saved or select tool.
				selectDefaultTool();
			}
		}

		public boolean isIdle() {
			return command == null;
		}
	}

	///////////////////////////////////////////////////////////////
	//
	//	Transition creation tool
	//
	///////////////////////////////////////////////////////////////

	class TransitionMode extends ControlMode {
		private InsertEdgeCommand	command;

		public String getId() {
			return TRANSITION_TOOL;
		}
		
		public void activate() {
			selection.clear();
		}
		
		/**
		 * Switching tools mid-edge cancels the pending edge rather than leaving it half built.
		 */
		public void deactivate() {
			if (command != null) {
				command.cancel();
				command = null;
			}
		}

		/**
		 * A target must be a location, and may be the source only once the edge has a nail, the
		 * same self-loop rule as end-point dragging.
		 */
		private boolean isPotentialTarget(int target) {
			return target > -1 && view.getType(target) == LOCATION
						&& (view.getElement(target) != command.getSource() || command.hasNails());
		}

		/**
		 * Hover marks only valid targets, while the loose end follows the snapped pointer.
		 */
		private void moveEnd(Point2D pos) {
			int idx = view.getEntryAt(pos.getX(), pos.getY(), LOCATION);
			if (isPotentialTarget(idx))
				view.setHover(idx);
			else
				view.setHover(-1);
			double x = pos.getX();
			double y = pos.getY();
			if (getSnapToGrid()) {
				x = snapValue(x);
				y = snapValue(y);
			}
			command.move((int)x, (int)y);
		}

		public void mouseMoved(MouseEvent e, Point2D pos) {
			if (command == null) {
				int idx = view.getEntryAt(pos.getX(), pos.getY(), LOCATION);
				view.setHover(idx);
			} else
				moveEnd(pos);
		}

		public void mousePressed(MouseEvent e, Point2D pos) {
			if (command == null) {
				int idx = view.getEntryAt(pos.getX(), pos.getY(), LOCATION);
				if (idx > -1) {
					Location source = (Location)view.getElement(idx);
					double x = pos.getX();
					double y = pos.getY();
					if (getSnapToGrid()) {
						x = snapValue(x);
						y = snapValue(y);
					}
					command = new InsertEdgeCommand(source, (int)x, (int)y);
					view.setHover(-1);
				}
			} else if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
				command.cancel();
				command = null;
				selectDefaultTool();
			}
		}

		public void mouseDragged(MouseEvent e, Point2D pos) {
			if (command != null) {
				moveEnd(pos);
			}
		}

		public void mouseReleased(MouseEvent e, Point2D pos) {
			if (command != null) {
				int idx = view.getEntryAt(pos.getX(), pos.getY(), LOCATION);
				boolean creation = isCreationTrigger(e);
				double x = pos.getX();
				double y = pos.getY();
				if (getSnapToGrid()) {
					x = snapValue(x);
					y = snapValue(y);
				}

				if (idx > -1 || creation) {
					if (idx > -1) {
						// The first release after starting usually lands on the source itself;
						// with no nails that is no valid target, so the method returns and the
						// edge stays pending.
						if (!isPotentialTarget(idx))
							return;
						command.commit((Location)view.getElement(idx));
					} else
						command.commit((int)x, (int)y);
					command = null;
					selectDefaultTool();
				} else {
					// Any other release off a location adds a nail at the snapped point and keeps
					// the edge pending.
					command.addNail((int)x, (int)y);
				}
			}
		}

		public boolean isIdle() {
			return command == null;
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		getMode().actionPerformed(e);
	}
	
	public void mouseMoved(MouseEvent e) {
		// Automatic tool choice happens only between gestures: Alt over the canvas picks a tool,
		// and once Alt is released the next move restores the saved one.
		if (getMode().isIdle()) {
			if (e.isAltDown()) autoSelectTool(translate(e.getPoint()));
			else if (prevTool != null) selectDefaultTool();
		}
		getMode().mouseMoved(e, translate(e.getPoint()));
	}
	
	public void mouseExited(MouseEvent e) {
		getMode().mouseExited(e, translate(e.getPoint()));
	}

	/**
	 * Reused by translate for every event; the returned point is overwritten by the next
	 * translation, so holders must copy it.
	 */
	private Point2D translatedPos = new Point2D.Double();

	/**
	 * Maps a view point to model coordinates through the inverse of the view transform; returns
	 * null when the transform cannot be inverted.
	 */
	private Point2D translate(Point2D pos) {
		try {
			view.getTransform().inverseTransform(pos, translatedPos);
			return translatedPos;
		} catch (NoninvertibleTransformException ex) {
			return null;
		}
	}

	boolean isCreationTrigger(MouseEvent e) {
		// Alt with the left button, or the middle button, counts as a creation gesture.
		return (e.isAltDown() && (e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
			||  (e.getModifiers() & MouseEvent.BUTTON2_MASK) != 0;
	}

	public void mousePressed(MouseEvent e) {
		// The Delete and Backspace bindings act only while the panel has focus.
		if (!hasFocus())
			requestFocus();
		if (getMode().isIdle()) {
			// A creation press switches the tool for this one gesture before the mode sees the
			// event.
			if (isCreationTrigger(e)) autoSelectTool(translate(e.getPoint()));
			else if (prevTool != null) selectDefaultTool();
		}
		getMode().mousePressed(e, translate(e.getPoint()));
	}
	
	public void mouseDragged(MouseEvent e) {
		getMode().mouseDragged(e, translate(e.getPoint()));
	}
	
	public void mouseReleased(MouseEvent e) {
		getMode().mouseReleased(e, translate(e.getPoint()));
	}
	
	public void mouseClicked(MouseEvent e) {
		getMode().mouseClicked(e, translate(e.getPoint()));
	}
	
	public void mouseEntered(MouseEvent e) {	
		getMode().mouseEntered(e, translate(e.getPoint()));
	}
	
	/**
	 * Built in the constructor and shared by the key bindings and every popup menu.
	 */
	private Action deleteAction;
	
	public Rectangle2D getModelBounds() {
		return view.getModelBounds();
	}

	/**
	 * The view's tooltip lists the parse errors of the label under the pointer.
	 */
	public String getToolTipText(MouseEvent e) {
		// Translated first because getEntryAt takes model coordinates; a null point yields no
		// tooltip.
		Point2D pos = translate(e.getPoint());
		int idx = pos == null ? -1 : view.getEntryAt(pos.getX(), pos.getY());
		// The errors property is read as a Vector of ParseError; a missing or empty list means no
		// tooltip.
		Vector errors = idx == -1 ? null : (Vector)((Element)view.getElement(idx)).getPropertyValue("errors");
		if (errors == null || errors.isEmpty())
			return null;
		HtmlBuilder html = new HtmlBuilder(this);
		html.appendRaw("<html>");
		for (Object error : errors) {
			// Each message is trimmed and escaped on its own line, so markup characters in it show
			// as text.
			html.appendEscaped(((ParseError)error).getMessage().trim());
			html.newLine();
		}
		return html.toString();
	}
}
