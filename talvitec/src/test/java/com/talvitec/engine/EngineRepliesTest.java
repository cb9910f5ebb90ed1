/*
 * Checks how server replies are read into the system model, using one small two-process model
 * uploaded once before all tests. The static engine, system and result fields carry state between
 * the setup, the helpers and the tests. Request callbacks store into result, and each caller reads
 * it only after waitUntilIdle. Other tests feed fixed reply texts straight to LexicalAnalyser,
 * Problem, Polyhedron and Parser, and one stops a separate, unconnected engine while its request
 * fails.
 */
package com.talvitec.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitec.gui.GuiTestSupport;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.PrototypeDocument;
import com.talvitec.model.core2.Template;
import com.talvitec.model.io2.XMLReader;
import com.talvitec.model.system.IdentifierTranslator;
import com.talvitec.model.system.Polyhedron;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.Transition;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * How the server's replies are read into the system model: states and transitions as the stand-in
 * server in this JVM gives them, and zones, problem paths and trace files.
 */
class EngineRepliesTest {

	/**
	 * Sender's A->B sends on go and can fire only together with R's W->D, which receives; B->A and
	 * D->W use no channel. R is Receiver with id = 3, so several tests expect exactly one choice
	 * from (A, W).
	 */
	private static final String MODEL = "<nta><declaration>clock x; chan go; int n;</declaration>"
			+ "<template><name>Sender</name><declaration>int s;</declaration>"
			+ "<location id=\"A\"><name>A</name><label kind=\"invariant\">x&lt;=5</label></location>"
			+ "<location id=\"B\"><name>B</name></location><init ref=\"A\"/>"
			+ "<transition><source ref=\"A\"/><target ref=\"B\"/><label kind=\"guard\">x&gt;=2</label>"
			+ "<label kind=\"synchronisation\">go!</label><label kind=\"assignment\">x=0</label></transition>"
			+ "<transition><source ref=\"B\"/><target ref=\"A\"/><label kind=\"assignment\">x=0</label></transition>"
			+ "</template><template><name>Receiver</name><parameter>int id</parameter>"
			+ "<location id=\"W\"><name>W</name></location><location id=\"D\"><name>D</name></location><init ref=\"W\"/>"
			+ "<transition><source ref=\"W\"/><target ref=\"D\"/><label kind=\"synchronisation\">go?</label>"
			+ "<label kind=\"assignment\">n=id</label></transition>"
			+ "<transition><source ref=\"D\"/><target ref=\"W\"/></transition></template>"
			+ "<instantiation>R = Receiver(3);</instantiation><system>system Sender, R;</system></nta>";

	private static Document document;
	private static Engine engine;
	private static TalvitecSystem system;
	private static Object result;

	/** Uploads the model to the stand-in server as the program does. */
	@BeforeAll
	static void upload() throws Exception {
		document = new XMLReader(new ByteArrayInputStream(MODEL.getBytes())).parse(new PrototypeDocument());
		engine = new Engine(Engine.SERVER, GuiTestSupport.startServer(), "localhost", null);
		engine.start();
		engine.connect();
		engine.request(new RequestUpload2(document) {
			protected void finished(Vector<Problem> problems, TalvitecSystem uploaded) {
				system = uploaded;
			}
		});
		// system is assigned only in the finished callback, so every test depends on the upload
		// having completed by this point.
		engine.waitUntilIdle();
	}

	@AfterAll
	static void stop() {
		engine.kill();
	}

	/**
	 * Sends a fresh request on each call and returns the state through the shared result field.
	 */
	private static SystemState initial() {
		engine.request(new RequestInitial(system) {
			protected void finished(SystemState state) {
				result = state;
			}
		});
		engine.waitUntilIdle();
		return (SystemState) result;
	}

	/** Stop waits for the request in progress, which fails as its connection is killed. */
	@Test
	void stopWhileARequestFails() throws Exception {
		Engine stopped = new Engine();
		stopped.start();
		CountDownLatch running = new CountDownLatch(1);
		CountDownLatch fail = new CountDownLatch(1);
		// The request signals that it is running, then blocks until fail opens, and ends with an
		// IOException.
		stopped.request((out, in) -> {
			running.countDown();
			fail.await();
			throw new IOException("Server connection lost");
		});
		running.await();
		Thread stopper = new Thread(stopped::stop);
		stopper.start();
		// Polls until the stopper thread is parked waiting, so stop is known to be blocked on the
		// running request before the failure is released.
		while (stopper.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		fail.countDown();
		// The 5-second join bounds the test; stop must return once the request has failed.
		stopper.join(5000);
		assertFalse(stopper.isAlive());
	}

	@Test
	void statesAndTransitionsAreReadAndSentBackUnchanged() throws Exception {
		SystemState state = initial();
		assertEquals("(A, W)", state.traceFormat());
		// From (A, W) only the synchronised pair can fire: B->A and D->W start from other
		// locations, and go! needs R's go?.
		Vector<Transition> choices = engine.getTransitions(system, state);
		assertEquals(1, choices.size());
		Transition sync = choices.get(0);
		// Process 0 edge 0 and process 1 edge 0, with the sender first.
		assertEquals("0 0\n1 0", sync.getTextualFormat());
		assertEquals("(Sender.A->B, R.W->D)", sync.getEdgeDescription());
		// The edges must be the system's own SystemEdge objects.
		assertArrayEquals(new SystemEdge[] { system.getEdge(0, 0), system.getEdge(1, 0) }, sync.getEdges());
		engine.request(new RequestSuccessor(system, state, sync) {
			protected void finished(SystemState succ) {
				result = succ;
			}
		});
		engine.waitUntilIdle();
		// The successor the server reports for this choice must equal the target that came with
		// it.
		assertEquals(sync.getTarget(), result);
		assertEquals("(B, D)", sync.getTarget().traceFormat());
		choices = engine.getTransitions(system, sync.getTarget());
		assertEquals(2, choices.size());
		// From (B, D) both edges are unsynchronised, so each choice moves a single process and
		// exactly one of them involves process 0.
		assertTrue(choices.get(0).involvesProcess(0) != choices.get(1).involvesProcess(0));
	}

	/**
	 * Builds a one-problem error reply around the given path, reading its first token before
	 * Problem is built.
	 */
	private Object problemElement(String path) throws Exception {
		LexicalAnalyser lex = new LexicalAnalyser(new ByteArrayInputStream(
				("error\n" + path + "\n1 4 1 4\nsyntax error\n.\n").getBytes()));
		lex.nextToken();
		return new Problem(document, lex).getElement();
	}

	@Test
	void problemPathsResolveToTheirElements() throws Exception {
		Template sender = (Template) document.getFirst();
		Template receiver = (Template) sender.getNext();
		// The third child of Sender: after locations A and B comes the A->B transition.
		Edge send = (Edge) sender.getFirst().getNext().getNext();
		Location d = (Location) receiver.getFirst().getNext();
		// Path indices count from 1, so transition[1] is the first transition.
		assertSame(send.getProperty("guard"), problemElement("/nta/template[1]/transition[1]/label[@kind=\"guard\"]"));
		// Without a kind, labels count in the order invariant, guard, synchronisation, assignment.
		assertSame(send.getProperty("synchronisation"), problemElement("/nta/template[1]/transition[1]/label[2]"));
		assertSame(d.getProperty("name"), problemElement("/nta/template[2]/location[2]/name"));
		// Without /name, the path stops at the location itself.
		assertSame(d, problemElement("/nta/template[2]/location[2]"));
		assertSame(sender.getProperty("declaration"), problemElement("/nta/template[1]/declaration"));
		assertSame(document.getProperty("system"), problemElement("/nta/system"));
	}

	@Test
	void translatorReplacesWholeIdentifiersOnly() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", "3");
		map.put("i", "j + 1");
		IdentifierTranslator t = new IdentifierTranslator(map);
		// Only whole identifiers match, so idx and id2 stay as they are; arguments go in as plain
		// text without parentheses, so id*i becomes 3*j + 1.
		assertEquals("idx = 3 + j + 1, id2 := 3*j + 1", t.translate("idx = id + i, id2 := id*i"));
		assertNull(t.translate(null));
	}

	@Test
	void zoneShowsItsConstraintsAndItsClosedDbm() throws Exception {
		TalvitecSystem system = new TalvitecSystem();
		system.setClocks(new Vector<String>(Arrays.asList("x", "y")));
		// Clocks x and y are indices 1 and 2: x <= 5, y - x < 2, and 0 - y < -1, which means y >
		// 1.
		LexicalAnalyser lex = new LexicalAnalyser(new ByteArrayInputStream("1 0 5 0\n2 1 2 1\n0 2 -1 1\n.\n".getBytes()));
		lex.nextToken();
		Polyhedron zone = Polyhedron.create(system, lex);
		assertEquals("1 0 5 0\n2 1 2 1\n0 2 -1 1\n.\n", zone.writeTextualFormat());
		assertEquals("x <= 5\ny - x < 2\ny > 1", zone.toString());
		// Closing adds paths through other clocks: y - 0 = (y - x) + (x - 0) gives 2 + 5 = 7, and
		// x - y = (x - 0) + (0 - y) gives 5 - 1 = 4. Both are strict because one part of each sum
		// is strict.
		assertEquals("0 - x <= 0\n0 - y < -1\nx - 0 <= 5\nx - y < 4\ny - 0 < 7\ny - x < 2", zone.dbmAsString());
	}

	@Test
	void traceFileReadsIntoSteps() throws Exception {
		SystemState initial = initial();
		// The only choice from the initial state; its target is (B, D).
		SystemState target = ((Transition) engine.getTransitions(system, initial).get(0)).getTarget();
		String start = initial.toXTRFormat() + target.toXTRFormat();
		// After the initial state, each step is a state followed by the edges leading to it:
		// target after edges "0 1" and "1 1", then the initial state after "0 2". The last "."
		// ends the trace.
		Vector trace = new Parser(new ByteArrayInputStream((start + "0 1\n1 1\n.\n" + initial.toXTRFormat()
				+ "0 2\n.\n.\n").getBytes())).parseXTRTrace(system);
		assertEquals(3, trace.size());
		Transition first = (Transition) trace.get(0), second = (Transition) trace.get(1);
		// The first step has no edges and leads to the initial state.
		assertEquals(0, first.getSize());
		assertEquals(initial, first.getTarget());
		// Edges are numbered from 1 in the file.
		assertEquals("0 0\n1 0", second.getTextualFormat());
		assertEquals(target, second.getTarget());
		// Sender has only two edges, so edge 7 is out of range and the trace must fail to parse.
		assertThrows(ProtocolException.class, () -> new Parser(new ByteArrayInputStream((start + "0 7\n.\n.\n")
				.getBytes())).parseXTRTrace(system));
	}
}
