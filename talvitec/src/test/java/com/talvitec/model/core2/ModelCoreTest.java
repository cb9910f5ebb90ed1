/*
 * Exercises the core2 model on one document that holds one template, both rebuilt for every test.
 * Commands change the tree and feed the document's undo stack and version counter, while the
 * helpers attach locations and read child lists outside any command. The tests check version
 * numbering across undo and redo, prototype lookup through compound keys, events heard by
 * listeners on shared prototypes, edge drawing with nails, and cloning a template or document onto
 * other prototypes.
 */
package com.talvitec.model.core2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModelCoreTest {

	/**
	 * JUnit builds a new instance per test method, so each test starts from a fresh document whose
	 * prototypes come from its own PrototypeDocument.
	 */
	private final Document doc = new Document(new PrototypeDocument());
	private final Template template = doc.createTemplate();

	ModelCoreTest() {
		// The template is attached directly, not through a command, so this insert is not on the
		// undo stack and the version stays 0 until the first command runs.
		doc.insert(null, template);
	}

	/**
	 * Sets x and y while the location is still detached, then appends it after the template's
	 * current last child outside any command, so these inserts cannot be undone.
	 */
	private Location location(int x, int y) {
		Location l = template.createLocation();
		l.setProperty("x", x);
		l.setProperty("y", y);
		template.insert(template.getLast(), l);
		return l;
	}

	/**
	 * Follows the sibling chain from getFirst through getNext, so the list holds direct children
	 * only, in document order.
	 */
	private static List<Node> children(Node n) {
		List<Node> list = new ArrayList<Node>();
		for (Node c = n.getFirst(); c != null; c = c.getNext())
			list.add(c);
		return list;
	}

	@Test
	void undoRedoAndVersions() {
		Location l = location(10, 20);
		// Sets the name together with a label position of 15,5, taking the version from 0 to 1.
		doc.execute(new SetPropertyWithPositionCommand(l, "name", "idle", 15, 5));
		Property label = l.getLocalProperty("name");
		assertEquals(15, label.getX());
		// Setting the value to null removes the local property, so the name falls back to the
		// inherited empty string.
		doc.execute(new SetPropertyCommand(l, "name", null));
		assertEquals(2, doc.getVersion());
		assertEquals("", l.getPropertyValue("name"));

		doc.undo(); // the removed label comes back as the same object, with its position
		assertEquals(1, doc.getVersion());
		assertSame(label, l.getLocalProperty("name"));
		assertEquals(5, label.getY());
		doc.undo();
		assertEquals(0, doc.getVersion());
		assertNull(l.getLocalProperty("name"));
		// With both commands undone the stack is empty; the direct inserts from the constructor
		// and location() are not undoable.
		assertThrows(CannotUndoException.class, doc::undo);
		doc.redo();
		assertEquals(1, doc.getVersion());
		assertEquals("idle", l.getPropertyValue("name"));

		// A new command drops the redo branch and never reuses the version of an undone state.
		TranslationCommand move = new TranslationCommand(doc, Arrays.asList(l));
		// Moves are collected on the command before it runs, and executing it with the property
		// change in one execute call makes a single undo step: the undo below restores both the
		// flag and x.
		move.move(4, 0);
		move.move(1, 0);
		doc.execute(new SetPropertyCommand(l, "urgent", true), move);
		// Versions 1 and 2 were already issued, so the new state gets 3 instead of reusing the 2
		// of the undone removal.
		assertEquals(3, doc.getVersion());
		assertThrows(CannotRedoException.class, doc::redo);
		doc.undo();
		assertEquals(false, l.getPropertyValue("urgent"));
		assertEquals(10, l.getX());

		label = l.getLocalProperty("name");
		// Snapping to a grid of 8 puts each position on a multiple of 8: the location's x goes
		// from 10 to 8 and the label's from 15 to 16, so the label is snapped on its own rather
		// than shifted by the location's -2.
		doc.execute(new SnapCommand(template, 8));
		assertEquals(8, l.getX());
		assertEquals(16, label.getX());
		doc.undo();
		assertEquals(10, l.getX());
		assertEquals(15, label.getX());

		// Nor after two undone commands, whose later state had the highest version.
		doc.execute(new SetPropertyCommand(l, "urgent", true));
		doc.execute(new SetPropertyCommand(l, "committed", true));
		// This number belongs to the state after both commands; after two undos it lies above the
		// current version, and the next command must still go past it.
		int highest = doc.getVersion();
		doc.undo();
		doc.undo();
		doc.execute(new SetPropertyCommand(l, "name", "busy"));
		assertTrue(doc.getVersion() > highest);
	}

	@Test
	void prototypeLookupThroughKeyForms() {
		Element proto = doc.getPrototype();
		// Keys and values alternate; as the lookups below show, a key a:b addresses property b of
		// property a, and #template/ reaches into the prototype held under #template.
		proto.setProperties(new Object[] { "#name", "<Untitled>", "declaration:#tree.label", "#tree.caption",
				"#template/#tree.label", "name", "#template/declaration:#tree.caption", "Declarations" });

		assertEquals("<Untitled>", doc.getPropertyValue("#name"));
		// The value comes from the prototype, not from a local property.
		assertTrue(!doc.isPropertyLocal("#name"));
		doc.setProperty("#name", "a.xml");
		assertEquals("a.xml", doc.getPropertyValue("#name"));
		// Clearing the local value with null makes the prototype value visible again.
		doc.setProperty("#name", null);
		assertEquals("<Untitled>", doc.getPropertyValue("#name"));

		assertEquals("#tree.caption", doc.getProperty("declaration").getPropertyValue("#tree.label"));
		assertEquals("name", template.getPropertyValue("#tree.label"));
		// A template's own declaration inherits from the declaration of the template prototype.
		Property declaration = template.setProperty("declaration", "int x;");
		assertEquals("Declarations", declaration.getPropertyValue("#tree.caption"));
		// A fresh location has an empty name and an invariant carrying a font without any local
		// setting.
		assertEquals("", template.createLocation().getProperty("name").getValue());
		assertTrue(template.createLocation().getProperty("invariant").getPropertyValue("font") != null);
	}

	@Test
	void eventsReachListenersOnThePrototype() {
		final List<String> events = new ArrayList<String>();
		EventListener listener = new AbstractEventListener() {
			// Names the element that owns the changed property, then the key with its old and new
			// value.
			public void propertyChanged(Property source, String property, Object old, Object value) {
				events.add(source.getParent().getClass().getSimpleName() + " " + property + " " + old + ">" + value);
			}

			public void afterInsertion(Node parent, Node child) {
				events.add("insert " + child.getClass().getSimpleName());
			}
		};
		// Listeners go on shared prototypes, yet the expected list shows they hear events from the
		// locations and edge that inherit from them.
		Element locationProto = (Element) template.getPropertyValue("#location");
		Element edgeProto = (Element) template.getPropertyValue("#edge");
		locationProto.addListener(listener);
		locationProto.getProperty("x").addListener(listener);
		edgeProto.addListener(listener);

		Location l = template.createLocation();
		l.setProperty("x", 1); // detached: no event
		// The constructor already inserts l, which gives the first event before move changes x
		// from 1 to 7; commit ends the command that the later undo reverses.
		InsertElementCommand insert = new InsertElementCommand(template, null, l);
		insert.move(7, 3);
		insert.commit();
		// Sets x before attaching, so this adds only an insertion event.
		Location other = location(0, 0);
		Edge edge = new InsertEdgeCommand(l, 5, 5).edge;
		new InsertElementCommand(edge, null, edge.createNail()); // a nail is no edge event
		assertEquals(Arrays.asList("insert Location", "Location x 1>7", "insert Location", "insert Edge"), events);

		events.clear();
		// A second removal of an absent listener does not throw; the listener on the x property
		// stays.
		locationProto.removeListener(listener);
		locationProto.removeListener(listener);
		doc.undo(); // removes l, which then fires nothing
		l.setProperty("x", 8);
		other.setProperty("x", 9);
		// Only the x-property listener is left, and it hears the attached location but not the
		// removed one.
		assertEquals(Arrays.asList("Location x 0>9"), events);
	}

	@Test
	void insertAndRemoveNodesAndEdgesWithNails() {
		Location a = location(0, 0), b = location(100, 0);
		// The edge starts at a with its loose end at 10,10, and has no nails until addNail is
		// called.
		InsertEdgeCommand draw = new InsertEdgeCommand(a, 10, 10);
		assertTrue(!draw.hasNails());
		draw.addNail(50, 50);
		// The nail at 50,50 stays the edge's single child once commit(b) attaches the dragged end
		// to b.
		draw.move(90, 10);
		assertTrue(draw.hasNails());
		draw.commit(b);
		Edge edge = (Edge) template.getLast();
		assertSame(b, edge.getTarget());
		assertEquals(1, children(edge).size());
		assertEquals(50, edge.getFirst().getX());

		SetEndPointCommand drag = new SetTargetCommand(doc, edge);
		// Turning the target end into a nail detaches the target while the drag lasts.
		Nail end = drag.convertToNail(120, 40);
		assertNull(edge.getTarget());
		drag.moveNailTo(130, 40);
		drag.commit(); // released in empty space: the nail stays, the target is kept
		assertSame(end, edge.getLast());
		assertSame(b, edge.getTarget());
		// Undo drops the added nail and keeps the earlier one.
		doc.undo();
		assertEquals(1, children(edge).size());

		List<Node> before = children(template);
		// Both removals run in one execute, so one undo restores a and the edge in their old
		// places; the next undo reverses the edge insertion.
		doc.execute(new RemoveElementCommand(a), new RemoveElementCommand(edge));
		assertEquals(Arrays.asList(b), children(template));
		doc.undo();
		assertEquals(before, children(template));
		doc.undo();
		assertEquals(Arrays.asList(a, b), children(template));
		// Redo reinserts the same edge object with its nail.
		doc.redo();
		assertSame(edge, template.getLast());
		assertEquals(1, children(edge).size());

		new InsertEdgeCommand(b, 0, 0).cancel();
		InsertEdgeCommand toNew = new InsertEdgeCommand(b, 0, 0);
		// Ending in empty space at 200,0 creates a new target location there, so the template
		// grows from 3 to 5 children and one undo removes both.
		toNew.commit(200, 0);
		assertEquals(200, ((Edge) template.getLast()).getTarget().getX());
		assertEquals(5, children(template).size());
		doc.undo();
		assertEquals(3, children(template).size());
	}

	@Test
	void templateCloneImportedIntoAnotherDocument() throws Exception {
		Location a = location(0, 0);
		InsertEdgeCommand draw = new InsertEdgeCommand(a, 0, 0);
		draw.addNail(20, 20);
		draw.commit(a);
		template.setProperty("name", "P");

		Document target = new Document(new PrototypeDocument());
		Template copy = (Template) template.clone();
		// Binds the clone to the target's prototypes, which is why the listener on the target's
		// location prototype hears the copy.
		copy.importInto(target);
		Element locationProto = (Element) ((Element) target.getPropertyValue("#template")).getPropertyValue("#location");
		final List<Object> heard = new ArrayList<Object>();
		locationProto.getProperty("x").addListener(new AbstractEventListener() {
			public void propertyChanged(Property source, String property, Object old, Object value) {
				heard.add(value);
			}
		});
		target.execute(new InsertElementCommand(target, target.getLast(), copy));

		Location copied = (Location) copy.getFirst();
		Edge edge = (Edge) copy.getLast();
		// The copied self-loop points at the copied location, not at a.
		assertNotSame(a, copied);
		assertSame(copied, edge.getSource());
		assertSame(copied, edge.getTarget());
		assertEquals(20, edge.getFirst().getX());
		assertSame(target, copy.getDocument());
		assertSame(locationProto, copied.getPrototype());
		assertEquals("P", copy.getPropertyValue("name"));
		copied.setProperty("x", 5);
		// The original a still inherits from the first document's prototype, so this change is not
		// heard.
		a.setProperty("x", 1);
		assertEquals(Arrays.asList(5), heard);
		assertSame(template, doc.getFirst());

		// A cloned document given a new prototype document re-binds its descendants.
		Document clone = (Document) doc.clone();
		PrototypeDocument proto = new PrototypeDocument();
		// Rebinding reaches every level: the template to the new #template prototype and its first
		// location to that prototype's #location.
		clone.setPrototype(proto);
		Element templateProto = (Element) proto.getPropertyValue("#template");
		assertSame(templateProto, clone.getFirst().getPrototype());
		assertSame(templateProto.getPropertyValue("#location"), clone.getFirst().getFirst().getPrototype());
	}
}
