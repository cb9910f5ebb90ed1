package com.talvitec.gui.editor;

import com.talvitec.engine.Problem;
import com.talvitec.gui.Main;
import com.talvitec.gui.ModePanel;
import com.talvitec.gui.ToggleAction;
import com.talvitec.gui.tree.DomTree;
import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.InsertElementCommand;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.RemoveElementCommand;
import com.talvitec.model.core2.SetPropertyCommand;
import com.talvitec.model.core2.Template;
import com.talvitec.model.io2.PSWriter;
import com.talvitec.syntax.core.ParseError;
import com.talvitec.util.ObservablePointer;
import com.talvitec.util.files.FileHandle;
import com.talvitec.util.files.GUIFileFilter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.geom.Rectangle2D;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.syntax.jedit.JEditTextArea;

/**
 * The system editor tab: the document tree on the left; on the right the template canvas when a
 * template is selected, or a text editor for the declarations, the process assignment and the
 * system declaration, above the list of problems found by the engine.
 */
public class PTEditorTrimmer extends JPanel {
	private static final String TEMPLATE_CARD = "template";
	private static final String TEXT_CARD = "text";
	private static final String EMPTY_CARD = "empty";

	ObservablePointer<Document> currentDocument;
	ObservablePointer<Element> selectedElement;
	PTEditorControl control;
	JSplitPane mainSplit;

	private ModePanel modePanel;
	private CardLayout cards = new CardLayout();
	private JPanel editArea = new JPanel(cards);
	private DomTextField nameField = new DomTextField();
	private DomTextField parameterField = new DomTextField();

	/**
	 * The text editor shows property textName of textOwner; textOwner is null when no text is
	 * shown.
	 */
	private JEditTextArea textArea = new JEditTextArea();
	private ErrorHighlight errorHighlight = new ErrorHighlight();
	private Element textOwner;
	private String textName;
	private Element textListened;

	private Vector<ProblemModelElement> problems = new Vector<ProblemModelElement>();
	private AbstractTableModel problemModel;
	private JTable problemTable;

	private FileHandle psFile;

	/**
	 * The tool actions by the id of the tool they select.
	 */
	private Map<String, Action> toolActions = new LinkedHashMap<String, Action>();

	public PTEditorTrimmer(JFrame inspector, ObservablePointer<Document> currentDocument, ObservablePointer<Element> selectedElement) {
		super(new BorderLayout());
		this.currentDocument = currentDocument;
		this.selectedElement = selectedElement;

		control = new PTEditorControl();
		Box fields = Box.createHorizontalBox();
		fields.add(new JLabel("Name: "));
		fields.add(nameField);
		fields.add(Box.createHorizontalStrut(10));
		fields.add(new JLabel("Parameters: "));
		fields.add(parameterField);
		JPanel templatePanel = new JPanel(new BorderLayout());
		templatePanel.add(fields, BorderLayout.NORTH);
		templatePanel.add(control, BorderLayout.CENTER);

		textArea.setTokenMarker(new TalvitecTokenMarker());
		textArea.getPainter().addCustomHighlight(errorHighlight);
		ToolTipManager.sharedInstance().registerComponent(textArea.getPainter());

		editArea.add(templatePanel, TEMPLATE_CARD);
		editArea.add(textArea, TEXT_CARD);
		editArea.add(new JPanel(), EMPTY_CARD);
		cards.show(editArea, EMPTY_CARD);

		problemModel = new AbstractTableModel() {
			public int getRowCount() {
				return problems.size();
			}
			public int getColumnCount() {
				return 2;
			}
			public String getColumnName(int column) {
				return column == 0 ? "Position" : "Description";
			}
			// Both columns hold the whole problem; the renderers pick what they show.
			public Object getValueAt(int row, int column) {
				return problems.get(row);
			}
		};
		problemTable = new JTable(problemModel);
		problemTable.getColumnModel().getColumn(0).setCellRenderer(new PositionRenderer());
		problemTable.getColumnModel().getColumn(1).setCellRenderer(new DescriptionRenderer());
		problemTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		problemTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int row = problemTable.getSelectedRow();
				if (!e.getValueIsAdjusting() && row > -1)
					selectTreeNode(problems.get(row).getElement());
			}
		});

		mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, editArea, new JScrollPane(problemTable));
		mainSplit.setOneTouchExpandable(true);
		mainSplit.setResizeWeight(0.8);

		modePanel = new ModePanel();
		modePanel.setLeftComponent(new JScrollPane(new DomTree(currentDocument, selectedElement)), "Project");
		modePanel.setMainArea(mainSplit);
		add(modePanel, BorderLayout.CENTER);

		addToolAction(PTEditorControl.SELECT_TOOL, "selectToolAction", new SelectSelectToolAction(this));
		addToolAction(PTEditorControl.LOCATION_TOOL, "locationToolAction", new SelectLocationToolAction(this));
		addToolAction(PTEditorControl.TRANSITION_TOOL, "transitionToolAction", new SelectTransitionToolAction(this));
		addToolAction(PTEditorControl.NAIL_TOOL, "nailToolAction", new SelectNailToolAction(this));
		// The toolbar follows the tool also when the canvas changes it by itself.
		control.getTool().addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				toolChanged();
			}
		});
		toolChanged();

		psFile = new FileHandle(inspector, "Encapsulated Postscript File");
		psFile.addFilter(new GUIFileFilter("eps", "Encapsulated PS File"));

		currentDocument.addObserver(new DocumentChangeObserver(this));
		selectedElement.addObserver(new ElementChangeObserver(this));
	}

	private void addToolAction(String id, String key, Action action) {
		action.putValue(Action.ACTION_COMMAND_KEY, key);
		toolActions.put(id, action);
	}

	/**
	 * The tool actions, each carrying its key as ACTION_COMMAND_KEY.
	 */
	public Collection<Action> getActions() {
		return toolActions.values();
	}

	void selectTool(String id, boolean sticky) {
		control.setTool(id, sticky);
	}

	private void toolChanged() {
		String id = control.getToolId();
		for (Map.Entry<String, Action> entry : toolActions.entrySet())
			entry.getValue().putValue(ToggleAction.SELECTED_KEY, Boolean.valueOf(entry.getKey().equals(id)));
	}

	/**
	 * old is the document being left. Its pending text edits are dropped: the inspector writes
	 * them before it changes the document.
	 */
	void documentChanged(Document old) {
		showText(null, null);
		nameField.setElement(null, null, null);
		parameterField.setElement(null, null, null);
		cards.show(editArea, EMPTY_CARD);
		control.setDocument(currentDocument.get());
		problems.clear();
		problemModel.fireTableDataChanged();
		SwingUtilities.invokeLater(new SelectFirstTemplateTask(this));
	}

	/**
	 * old is the element selected before. A template shows the canvas and its name and parameter
	 * fields; a property shows its text.
	 */
	void elementChanged(Element old) {
		Element element = selectedElement.get();
		if (element == old)
			return;
		purgeTextEditor();
		SwingUtilities.invokeLater(new TemplateUpdateTask(this, element instanceof Template ? element : null));
		if (element instanceof Template) {
			showText(null, null);
			nameField.setElement(currentDocument.get(), element, "name");
			parameterField.setElement(currentDocument.get(), element, "parameter");
			cards.show(editArea, TEMPLATE_CARD);
		} else if (element instanceof Property) {
			showText(element.getParent(), ((Property)element).getName());
			cards.show(editArea, TEXT_CARD);
		} else {
			showText(null, null);
			cards.show(editArea, EMPTY_CARD);
		}
	}

	/**
	 * Hears the changes of the text shown, e.g. by undo and redo.
	 */
	private EventListener textListener = new AbstractEventListener() {
		public void propertyChanged(Property source, String property, Object old, Object value) {
			if (source.getParent() == textOwner && source.getName().equals(textName))
				refresh();
		}
	};

	/**
	 * Shows property name of owner in the text editor, or nothing when owner is null. The
	 * listener goes on the first property of the prototype chain, which hears the property also
	 * when undo removes it and redo puts a new one in its place.
	 */
	private void showText(Element owner, String name) {
		if (textListened != null)
			textListened.removeListener(textListener);
		textOwner = owner;
		textName = name;
		textListened = null;
		if (owner != null) {
			textListened = owner.getProperty(name);
			while (textListened.getPrototype() != null)
				textListened = textListened.getPrototype();
			textListened.addListener(textListener);
		}
		textArea.setText("");
		refresh();
	}

	/**
	 * Shows the model's text and its errors in the text editor again.
	 */
	void refresh() {
		if (textOwner != null) {
			Object value = textOwner.getPropertyValue(textName);
			String text = value == null ? "" : value.toString();
			if (!text.equals(textArea.getText()))
				textArea.setText(text);
			Property property = textOwner.getProperty(textName);
			errorHighlight.setHighlights(property == null ? null : (Vector)property.getPropertyValue("errors"));
		}
	}

	/**
	 * Collapses the problem list.
	 */
	void trim() {
		mainSplit.setDividerLocation(1.0);
	}

	/**
	 * Shows the problem list under three quarters of the height.
	 */
	void restore() {
		mainSplit.setDividerLocation(0.75);
	}

	/**
	 * Writes the edits of the text editor and the template fields into the document. Only a
	 * changed text makes a command.
	 */
	public void purgeTextEditor() {
		if (textOwner != null) {
			String text = textArea.getText();
			Object value = textOwner.getPropertyValue(textName);
			if (!text.equals(value == null ? "" : value))
				currentDocument.get().execute(new SetPropertyCommand(textOwner, textName, text));
		}
		nameField.updateElement();
		parameterField.updateElement();
	}

	/**
	 * Adds a template with a name not yet used and selects it.
	 */
	public void addTemplate() {
		Document doc = currentDocument.get();
		Set<Object> names = new HashSet<Object>();
		for (Node node = doc.getFirst(); node != null; node = node.getNext())
			names.add(node.getPropertyValue("name"));
		String name = "Template";
		for (int i = 1; names.contains(name); i++)
			name = "Template" + i;
		Template template = doc.createTemplate();
		template.setProperty("name", name);
		doc.execute(new InsertElementCommand(doc, doc.getLast(), template));
		selectedElement.set(template);
	}

	/**
	 * Deletes the template of the selected element.
	 */
	public void deleteCurrentTemplate() {
		Element element = selectedElement.get();
		Template template = element == null ? null : element.getTemplate();
		if (template != null) {
			selectedElement.set(null);
			currentDocument.get().execute(new RemoveElementCommand(template));
		}
	}

	/**
	 * Writes the template shown in the canvas as Encapsulated PostScript.
	 */
	public void saveCurrentTemplatePostscript() {
		Template template = control.currentTemplate;
		if (template != null && psFile.ask("Save Postscript")
				&& (!psFile.exists() || Main.choiceError.errorMessage("Overwrite " + psFile.getName() + "?"))) {
			try {
				Rectangle2D bnds = control.getModelBounds();
				OutputStream out = psFile.outStream();
				template.accept(new PSWriter(out, "", bnds));
				out.close();
			} catch (Exception e) {
				Main.infoError.errorMessage("Error Saving Templates as Postscript: " + e.getMessage());
			}
		}
	}

	public void zoomToFit() {
		control.zoomToFit();
	}

	public void setZoom(double zoom) {
		control.setZoom(zoom);
	}

	public void increaseZoom() {
		control.increaseZoom();
	}

	public void normalZoom() {
		control.normalZoom();
	}

	public void decreaseZoom() {
		control.decreaseZoom();
	}

	public void setGridOn(boolean on) {
		control.setGridOn(on);
	}

	public void setSnapToGrid(boolean snap) {
		control.setSnapToGrid(snap);
	}

	public void coarserGrid() {
		control.coarserGrid();
	}

	public void tighterGrid() {
		control.tighterGrid();
	}

	public void snapify() {
		control.snapify();
	}

	/**
	 * Shows the problems: each is listed, and one in a text (a label, a declaration) is also
	 * underlined there. Positions are 1-based lines and columns, the last column included.
	 */
	public void setProblems(Vector<Problem> list) {
		Document doc = currentDocument.get();
		doc.acceptSafe(new ClearErrors());
		problems.clear();
		for (Problem problem : list) {
			Element element = problem.getElement();
			if (element == null)
				element = doc;
			if (element instanceof Property && ((Property)element).getValue() instanceof String) {
				Property property = (Property)element;
				String text = (String)property.getValue();
				Vector<Object> errors = new Vector<Object>();
				if (property.isPropertyLocal("errors"))
					errors.addAll((Vector)property.getPropertyValue("errors"));
				int begin = offset(text, problem.getFirstLine(), problem.getFirstColumn());
				int end = Math.min(offset(text, problem.getLastLine(), problem.getLastColumn()) + 1, text.length());
				errors.add(new ParseError(begin, Math.max(begin, end), problem.getMessage()));
				property.setProperty("errors", errors);
			}
			problems.add(new ProblemModelElement(element, problem.getMessage(), "warning".equals(problem.getType())));
		}
		problemModel.fireTableDataChanged();
		refresh();
		if (problems.isEmpty())
			trim();
		else
			restore();
	}

	/**
	 * The offset in text of a 1-based line and column, kept inside the text.
	 */
	private static int offset(String text, int line, int column) {
		int start = 0;
		for (int i = 1; i < line; i++) {
			int newline = text.indexOf('\n', start);
			if (newline < 0)
				break;
			start = newline + 1;
		}
		return Math.max(0, Math.min(start + column - 1, text.length()));
	}

	/**
	 * Selects the element in the tree, or the nearest element above it that the tree shows.
	 */
	private void selectTreeNode(Element element) {
		while (element != null && element.getPropertyValue("#tree.label") == null)
			element = element.getParent();
		// A row of an element that was removed since the check opens nothing.
		if (element != null && element.getDocument() == currentDocument.get())
			selectedElement.set(element);
	}

	public boolean closing() {
		return modePanel.closing();
	}
}
