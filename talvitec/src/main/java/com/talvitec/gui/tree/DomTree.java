/*
 * Shows the adapter's tree in a single-selection JTree and keeps its selection in step with the
 * element pointer both ways. Selecting a row points the pointer at that element, and any pointer
 * change selects the matching path. Each row shows the value of the property named by its
 * "#tree.label", templates get their own icon, and only template rows can be edited.
 */
package com.talvitec.gui.tree;

import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Template;
import com.talvitec.util.ObservablePointer;

import java.awt.Component;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DomTree extends JTree implements Observer {

	protected static final String TEMP_ICON = "com/talvitec/resource/images/templateicon.gif";

	private ObservablePointer element;

	/*
	 * Create a tree that allows a single node to be selected at a time.
	 */
	public DomTree(ObservablePointer document, ObservablePointer element) {
		super(new DomToTreeModelAdapter(document, element));
		MyRenderer renderer = new MyRenderer();
		setCellRenderer(renderer);
		setCellEditor(new MyEditor(this, renderer));
		setEditable(true);
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setRootVisible(true);
		// When editing is interrupted, for example by selecting another row, the edit is committed
		// through the model's valueForPathChanged instead of being discarded.
		setInvokesStopCellEditing(true);
		// Row 0 is the root, so this opens the document's top level.
		expandRow(0);
		putClientProperty("JTree.lineStyle", "Angled");
		addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				element.pointTo(getLastSelectedPathComponent());
			}
		});
		element.addObserver(this);
		this.element = element;
	}

	/**
	 * Builds the path by walking parents: an element whose parent is the document, which has no
	 * parent, counts a depth of 2 and fills the array back to front as [document, element].
	 */
	public void update(Observable o, Object arg) {
		Element node = (Element)element.dereference();
		if (node != null) {
			int depth = 0;
			for (Element p = node; p != null; p = p.getParent()) {
				depth++;
			}
			Object[] path = new Object[depth];
			for (depth--; depth >= 0; depth--) {
				path[depth] = node;
				node = node.getParent();
			}
			setSelectionPath(new TreePath(path));
		} else {
			clearSelection();
		}   
	}

	private class MyRenderer extends DefaultTreeCellRenderer {
		ImageIcon templateIcon;
    
		public MyRenderer() {
			// When the icon resource is missing, templateIcon stays null and templates are drawn
			// without an icon.
			URL url = ClassLoader.getSystemResource(TEMP_ICON);
			templateIcon = (url == null) ? null : new ImageIcon(url);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			Element element = (Element)value;
			// "#tree.label" names a property, and that property's value becomes the caption handed
			// to the default renderer in place of the element.
			String label = element.getPropertyValue("#tree.label").toString();
			String caption = element.getPropertyValue(label).toString();
			super.getTreeCellRendererComponent(tree, caption, sel, expanded, leaf, row, hasFocus);
			if (value instanceof Template) {
				setIcon(templateIcon);
			}
			return this;
		}
	}

	private class MyEditor extends DefaultTreeCellEditor {
		public MyEditor(JTree tree, DefaultTreeCellRenderer renderer) {
			super(tree, renderer);
		}

		/**
		 * Seeds the text field with the current caption; other rows get no editor, matching
		 * isPathEditable.
		 */
		public Component getTreeCellEditorComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row) {
			if (value instanceof Template) {
				Element element = (Element)value;
				String label = element.getPropertyValue("#tree.label").toString();
				String caption = element.getPropertyValue(label).toString();
				return super.getTreeCellEditorComponent(tree, caption, sel, expanded, leaf, row);
			}
			return null;
		}
	}

	public boolean isPathEditable(TreePath path) {
		return path.getLastPathComponent() instanceof Template;
	}

}
