/*
 * Round-trips sample systems through the io2 readers and writers and compares results by a text
 * dump instead of object identity. The dump lists each node's class, the local values of a fixed
 * key set with label positions, edge ends as location indexes, and children indented beneath, so
 * two separately parsed documents compare equal when their trees match. The tests read the bundled
 * system.xml and old.ta resources, write XML or XTA with a UGI layout stream and read them back,
 * and check that malformed input raises an exception.
 */
package com.talvitec.model.io2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.PrototypeDocument;
import com.talvitec.model.core2.Template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;

import org.junit.jupiter.api.Test;

class SystemFilesTest {

	/**
	 * Only these keys enter the dump, so a property outside the list is never compared.
	 */
	private static final String[] KEYS = { "declaration", "instantiation", "system", "name",
			"parameter", "x", "y", "init", "urgent", "committed", "color", "invariant", "guard",
			"synchronisation", "assignment" };

	/** Every node in child order with its local properties, their x/y, and edge ends. */
	private static String dump(Element e) {
		StringBuilder b = new StringBuilder(e.getClass().getSimpleName());
		for (String key : KEYS)
			if (e.isPropertyLocal(key)) {
				Element p = e.getLocalProperty(key);
				b.append(' ').append(key).append('=').append(e.getPropertyValue(key));
				// Position is shown only when the property has its own x, so inherited default
				// positions stay out of the dump.
				if (p.isPropertyLocal("x"))
					b.append('@').append(p.getPropertyValue("x")).append(',').append(p.getPropertyValue("y"));
			}
		// Ends are written as indexes so that dumps of two separately parsed documents can match.
		if (e instanceof Edge)
			b.append(" from ").append(index((Edge) e, ((Edge) e).getSource()))
			 .append(" to ").append(index((Edge) e, ((Edge) e).getTarget()));
		for (Node n = ((Node) e).getFirst(); n != null; n = n.getNext())
			b.append("\n").append(dump(n).replace("\n", "\n  "));
		return b.toString();
	}

	/**
	 * Counts the Location siblings before the given one, skipping edges: for children location,
	 * edge, location, the second location gets 1. A null location runs the loop to the end and
	 * returns the count of all locations.
	 */
	private static int index(Edge edge, Location location) {
		int i = 0;
		for (Node n = ((Node) edge.getParent()).getFirst(); n != location; n = n.getNext())
			i += n instanceof Location ? 1 : 0;
		return i;
	}

	private static Document readXML(InputStream in) throws XMLStreamException {
		// Each parse gets its own PrototypeDocument, so compared documents share no prototypes.
		return new XMLReader(in).parse(new PrototypeDocument());
	}

	private static byte[] writeXML(Document document) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.accept(new XMLWriter(out));
		return out.toByteArray();
	}

	private static Document system() throws XMLStreamException {
		// The resource is looked up relative to this class's package.
		return readXML(SystemFilesTest.class.getResourceAsStream("system.xml"));
	}

	@Test
	void xmlReadsAndSurvivesWriteAndRead() throws Exception {
		Document document = system();
		Template sender = document.getTemplates();
		Template receiver = (Template) sender.getNext();
		assertEquals("int id, const int max", sender.getPropertyValue("parameter"));
		// idle is the first child and committed the third.
		Location idle = (Location) sender.getFirst(), committed = (Location) idle.getNext().getNext();
		assertTrue(idle.hasFlag("init") && committed.hasFlag("committed") && !committed.isPropertyLocal("name"));
		assertEquals("y <= max", idle.getPropertyValue("invariant"));
		// The receiver's second child is a self-loop on its first location, whose last nail sits
		// at x -40.
		Edge loop = (Edge) receiver.getFirst().getNext();
		assertTrue(loop.getSource() == receiver.getFirst() && loop.getTarget() == receiver.getFirst());
		assertEquals(-40, loop.getLast().getX());
		assertEquals("system S1, S2, Receiver;", document.getPropertyValue("system"));

		// A line holding only "." would end the body sent to the engine.
		document.setProperty("declaration", "int a;\n.\nint b; // < & \u00e9");
		byte[] xml = writeXML(document);
		// Splitting on newlines checks that no written line is exactly a dot.
		assertFalse(Arrays.asList(new String(xml).split("\n")).contains("."));
		// The declaration also holds characters XML must escape and a non-ASCII letter; equal
		// dumps show they survive.
		assertEquals(dump(document), dump(readXML(new ByteArrayInputStream(xml))));
	}

	@Test
	void xtaWithUgiSurvivesWriteAndRead() throws Exception {
		Document document = system();
		ByteArrayOutputStream xta = new ByteArrayOutputStream(), ugi = new ByteArrayOutputStream();
		XTAWriter writer = new XTAWriter(xta);
		document.accept(writer);
		// The UGI writer comes from the XTA writer and runs after it; UGIReader then applies that
		// layout to the document XTAReader built, so equal dumps mean positions survived too.
		document.accept(writer.createUGIWriter(ugi));
		Document read = new XTAReader(new ByteArrayInputStream(xta.toByteArray())).parse(new PrototypeDocument());
		new UGIReader(new ByteArrayInputStream(ugi.toByteArray())).parse(read);
		assertEquals(dump(document), dump(read));
	}

	@Test
	void taFileReadsWithDefaultGridLayout() throws Exception {
		// The .ta file has no layout, so the reader must place locations itself.
		Document document = new XTAReader(getClass().getResourceAsStream("old.ta")).parse(new PrototypeDocument());
		assertEquals("/* An older .ta file: no parameters, no layout. */\nclock x;\nint i;\nchan a;",
					 document.getPropertyValue("declaration"));
		assertEquals("system P, Q;", document.getPropertyValue("system"));
		Template p = document.getTemplates();
		Location a = (Location) p.getFirst(), b = (Location) a.getNext(), c = (Location) b.getNext();
		assertEquals("x <= 3", a.getPropertyValue("invariant"));
		assertTrue(a.hasFlag("init") && c.hasFlag("committed") && !b.hasFlag("committed"));
		// Folding x and y into one number checks that a and b were not put on the same spot.
		assertNotEquals(a.getX() * 1000 + a.getY(), b.getX() * 1000 + b.getY());
		assertNotEquals(0, a.getProperty("name").getY());
		// Edges follow the locations in child order.
		Edge ab = (Edge) c.getNext(), ac = (Edge) ab.getNext(), ca = (Edge) ac.getNext();
		assertEquals("x := 0, i := i + 1", ab.getPropertyValue("assignment"));
		assertEquals("a!", ab.getPropertyValue("synchronisation"));
		assertTrue(ac.getSource() == a && ac.getTarget() == c && !ac.isPropertyLocal("guard"));
		assertTrue(ca.getSource() == c && ca.getTarget() == a);
		assertEquals("a?", ((Template) p.getNext()).getLast().getPropertyValue("synchronisation"));
	}

	@Test
	void malformedFilesGiveAnException() {
		// The template element is never closed.
		assertThrows(XMLStreamException.class,
					 () -> readXML(new ByteArrayInputStream("<nta><template></nta>".getBytes())));
		// The source refers to an id that no location has.
		assertThrows(XMLStreamException.class, () -> readXML(new ByteArrayInputStream(
				"<nta><template><transition><source ref=\"x\"/></transition></template></nta>".getBytes())));
		// Lines are numbered from 1; the fourth holds the transition without its arrow.
		IOException e = assertThrows(IOException.class, () -> new XTAReader(new ByteArrayInputStream(
				"int x;\nprocess P {\n state A;\n trans A B {};\n}".getBytes())).parse(new PrototypeDocument()));
		assertEquals("Line 4: expected \"->\" but found 'B'", e.getMessage());
		// init names a state that was never declared.
		assertThrows(IOException.class, () -> new XTAReader(new ByteArrayInputStream(
				"process P { state A; init B; }".getBytes())).parse(new PrototypeDocument()));
	}
}
