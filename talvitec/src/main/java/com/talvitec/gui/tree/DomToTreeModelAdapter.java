/*
 * Presents the document held by an observable pointer as a Swing TreeModel whose root is that
 * document and whose child lists are stored on elements as their "#tree.children" property. When
 * the pointer moves, updateDocument detaches listeners from the old document's prototype, attaches
 * them to the new one and rebuilds the lists. Insertions and removals rebuild everything and fire
 * a whole-tree structure change. A change to a node's labelled property fires a nodes-changed
 * event for that node alone.
 */
package com.talvitec.gui.tree;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.SetPropertyCommand;
import com.talvitec.model.core2.Template;
import com.talvitec.model.core2.Visitor;
import com.talvitec.util.ObservablePointer;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

/*
 * This adapter converts the current Document (a DOM) into a
 * tree model that the JTree can use.
 */
public class DomToTreeModelAdapter implements javax.swing.tree.TreeModel {

	/**
	 * Holds the TreeModelListeners, normally the JTree, as class/listener pairs that the fire
	 * methods walk.
	 */
	private javax.swing.event.EventListenerList listenerList = new javax.swing.event.EventListenerList();

	/**
	 * getRoot reads this on every call, so the tree follows whichever document it points at.
	 */
	private ObservablePointer document;
	private ObservablePointer element; // the currently selected element if any.

	/**
	 * Registers for document switches, then calls updateDocument(null), which skips detaching and
	 * attaches to and builds whatever document the pointer already holds.
	 */
	public DomToTreeModelAdapter(ObservablePointer document, ObservablePointer element) {
		this.document = document;
		this.element = element;
		document.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				// The observer's argument is the document to detach from; the pointer's current
				// target is then attached.
				updateDocument((Document)arg);
			}
		});
		updateDocument(null);
	}

	/**
	 * Writes the child lists, then announces a change from the root so the JTree reloads
	 * everything; elements never given a list count as leaves.
	 */
	private void rebuild(Document document) {
		document.acceptSafe(new AbstractVisitor() {
			// Creates the property with an empty value when the element has none of its own, so
			// the tree always has a node to show for it.
			private Property getNonNullLocalProperty(Element element, String name) {
				Property property = element.getLocalProperty(name);
				if (property == null) {
					property = element.setProperty(name, "");
				}
				return property;
			}

			public void visitDocument(Document document) throws Exception {
				Vector<Element> children = new Vector<Element>();
				// The document's children are, in order, its declaration, each top-level node from
				// first to last, then its instantiation and system properties; with two templates
				// that makes five entries, with the templates at indexes 1 and 2.
				children.add(document.getProperty("declaration"));
				for (Node node = document.getFirst(); node != null; node = node.getNext()) {
					children.add(node);
				}
				children.add(getNonNullLocalProperty(document, "instantiation"));
				children.add(getNonNullLocalProperty(document, "system"));
				document.setProperty("#tree.children", children);
				super.visitDocument(document);
			}

			// A template gets one child, its own declaration.
			public void visitTemplate(Template template) throws Exception {
				Vector<Element> children = new Vector<Element>();
				children.add(getNonNullLocalProperty(template, "declaration"));
				template.setProperty("#tree.children", children);
			}
		});
		// An event carrying only the root path marks the whole tree as changed.
		fireStructureChanged(new TreeModelEvent(this, new TreePath(getRoot())));
	}

	/**
	 * For each prototype element carrying "#tree.label", listens for structure changes on the
	 * element and for changes to the property that the label names.
	 */
	Visitor adder = new TreeVisitor() {
		public void visitTreeNode(Element element, String label) {
			element.addListener(listener);
			element.getProperty(label).addListener(propertyChangeListener);
		}
	};

	/**
	 * Must visit exactly what adder visits, or listeners stay attached to a document no longer
	 * shown.
	 */
	Visitor remover = new TreeVisitor() {
		public void visitTreeNode(Element element, String label) {
			element.removeListener(listener);
			element.getProperty(label).removeListener(propertyChangeListener);
		}
	};

	private void updateDocument(Document doc) {
		if (doc != null) {
			// Detaching comes first, so the old document's prototype stops calling this model
			// before the new one is wired.
			doc.getPrototype().acceptSafe(remover);
		}
		doc = (Document)document.dereference();
		if (doc != null) {
			doc.getPrototype().acceptSafe(adder);
			rebuild(doc);
		}
	}

	////////////////
	// TreeModel interface implementation

	public Object getRoot() {
		return document.dereference();
	}

	private Vector<Element> getChildren(Object parent) {
		// The list written by rebuild, or null for an element it never gave one.
		return (Vector<Element>)((Element)parent).getPropertyValue("#tree.children");
	}

	public boolean isLeaf(Object aNode) {
		return getChildren(aNode) == null;
	}

	public int getChildCount(Object parent) {
		Vector<Element> children = getChildren(parent);
		return children == null ? 0 : children.size();
	}

	public Object getChild(Object parent, int index) {
		return getChildren(parent).get(index);
	}

	public int getIndexOfChild(Object parent, Object child) {
		// Gives -1 when the child is not in the list, as Vector.indexOf does.
		return getChildren(parent).indexOf(child);
	}

	/**
	 * Only template names are written back, as an undoable command. Edits of any other node are
	 * dropped.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
		// With the default cell editor the new value is the edited text, and toString turns it
		// into the name.
		Object last = path.getLastPathComponent();
		if (last instanceof Template) {
			((Template)last).getDocument().execute(new SetPropertyCommand((Template)last, "name", newValue.toString()));
		}
	}

	public void addTreeModelListener(javax.swing.event.TreeModelListener l) {
		listenerList.add(javax.swing.event.TreeModelListener.class, l);
	}

	public void removeTreeModelListener(javax.swing.event.TreeModelListener l) {
		listenerList.remove(javax.swing.event.TreeModelListener.class, l);
	}

	/*
	 * Invoke these methods to inform listeners of changes.
	 */

	private void fireNodesChanged(javax.swing.event.TreeModelEvent e) {
		if (listenerList != null) {
			Object[] listeners = listenerList.getListenerList();
			// Walks the pairs from last to first, so the most recently added listener hears first;
			// with one listener the array is [class, listener] and i starts at 0.
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == javax.swing.event.TreeModelListener.class) {
					((javax.swing.event.TreeModelListener)listeners[i + 1]).treeNodesChanged(e);
				}
			}
		}
	}

	private void fireNodesInserted(javax.swing.event.TreeModelEvent e) {
		if (listenerList != null) {
			Object[] listeners = listenerList.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == javax.swing.event.TreeModelListener.class) {
					((javax.swing.event.TreeModelListener)listeners[i + 1]).treeNodesInserted(e);
				}
			}
		}
	}

	private void fireNodesRemoved(javax.swing.event.TreeModelEvent e) {
		if (listenerList != null) {
			Object[] listeners = listenerList.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == javax.swing.event.TreeModelListener.class) {
					((javax.swing.event.TreeModelListener)listeners[i + 1]).treeNodesRemoved(e);
				}
			}
		}
	}

	private void fireStructureChanged(javax.swing.event.TreeModelEvent e) {
		if (listenerList != null) {
			Object[] listeners = listenerList.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == javax.swing.event.TreeModelListener.class) {
					((javax.swing.event.TreeModelListener)listeners[i + 1]).treeStructureChanged(e);
				}
			}
		}
	}

	private EventListener listener = new AbstractEventListener() {
		public void afterInsertion(Node parent, Node child) {
			// The selection is read before rebuilding because the structure change can make the
			// JTree drop it; pointing back at the same object restores it.
			Object current = element.dereference();
			rebuild((Document)document.dereference());
			element.pointTo(current);
		}
		public void afterRemoval(Node parent, Node child) {
			rebuild((Document)document.dereference());
		}
	};

	private EventListener propertyChangeListener = new AbstractEventListener() {
		public void propertyChanged(Property source, String property, Object old, Object value) {
			// The changed property's parent is the tree node, and that node's parent is the tree
			// parent, reached from the root through its own parents. Its index comes from the
			// parent's "#tree.children".
			Element node = source.getParent();
			Element parent = node.getParent();
			// Ancestors are prepended, so the path runs root first: for a template T inside
			// document D the path is [D].
			Vector<Object> path = new Vector<Object>();
			for (Element e = parent; e != null; e = e.getParent()) {
				path.add(0, e);
			}
			javax.swing.event.TreeModelEvent event = new javax.swing.event.TreeModelEvent
				(this, path.toArray(), new int[]{getIndexOfChild(parent, node)}, new Object[]{node});
			// Example: renaming T2 in D's list [declaration, T1, T2, instantiation, system]
			// reports index 2.
			fireNodesChanged(event);
		}
	};
}
