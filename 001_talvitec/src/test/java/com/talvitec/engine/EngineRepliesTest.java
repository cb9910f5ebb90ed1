package com.talvitec.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Replies of the verification server, given as protocol text, read by the request classes into
 * the system model; and the blocking query against a small peer.
 */
class EngineRepliesTest {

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

	private static final String SYSTEM = "n\nx\nSender\nSender\n.\nR\nReceiver\nid\n3\n.\n.\n";
	private static final String INITIAL = "0\n0\n.\n1 0 5 0\n0 1 0 0\n.\n0\n.\n";
	private static final String BD = "1\n1\n.\n0 1 0 0\n.\n3\n.\n";
	private static final String AD = "0\n1\n.\n1 0 5 0\n0 1 0 0\n.\n3\n.\n";
	/** The answer to "E<> R.D": a tail of two steps and a cycle of one. */
	private static final String TRACE = "T\n2\n1\n.\n" + INITIAL + "0 0\n1 0\n.\n" + BD + "0 1\n.\n" + AD + ".\n";

	private final Document document;
	private final Object[] result = new Object[2];

	EngineRepliesTest() throws Exception {
		document = new XMLReader(new ByteArrayInputStream(MODEL.getBytes())).parse(new PrototypeDocument());
	}

	/** Runs request on reply and returns what it sent. */
	private static String run(AbstractEngineRequest request, String reply) throws Throwable {
		StringWriter sent = new StringWriter();
		request.execute(new BufferedWriter(sent), new ByteArrayInputStream(reply.getBytes()));
		return sent.toString();
	}

	private TalvitecSystem upload() throws Throwable {
		String sent = run(new RequestUpload2(document) {
			protected void finished(Vector<Problem> problems, TalvitecSystem system) {
				result[0] = problems;
				result[1] = system;
			}
		}, "ok\nwarning\n/nta/template[2]/location[2]/name\n1 1 1 1\nnever left\n.\n.\n" + SYSTEM);
		assertTrue(sent.startsWith("newXMLSystem2\n<?xml") && sent.endsWith("\n\n.\n"));
		return (TalvitecSystem) result[1];
	}

	private SystemState initial(TalvitecSystem system) throws Throwable {
		run(new RequestInitial(system) {
			protected void finished(SystemState state) {
				result[0] = state;
			}
		}, "ok\n" + INITIAL);
		return (SystemState) result[0];
	}

	private Object problemElement(String path) throws Exception {
		LexicalAnalyser lex = new LexicalAnalyser(new ByteArrayInputStream(
				("error\n" + path + "\n1 4 1 4\nsyntax error\n.\n").getBytes()));
		lex.nextToken();
		return new Problem(document, lex).getElement();
	}

	@Test
	void uploadReadsProblemsAndTheSystem() throws Throwable {
		run(new RequestSyntaxCheck(document) {
			protected void noSystem(Vector<Problem> problems) {
				result[0] = problems;
			}
		}, "ok\nerror\n/nta/template[1]/transition[1]/label[@kind=\"guard\"]\n1 4 1 4\nsyntax error\n.\n.\n.\n");
		Problem problem = ((Vector<Problem>) result[0]).get(0);
		Template sender = (Template) document.getFirst();
		assertSame(sender.getFirst().getNext().getNext().getProperty("guard"), problem.getElement());
		assertEquals("error", problem.getType());
		assertEquals("syntax error\n", problem.getMessage());

		TalvitecSystem system = upload();
		assertEquals("warning", ((Vector<Problem>) result[0]).get(0).getType());
		assertEquals("n x 2", system.getVariableName(0) + " " + system.getClockName(0) + " " + system.getNoOfProcesses());
		assertEquals("R", system.getProcess(1).getName());
		assertEquals("n=3", system.getProcess(1).getTranslator().translate("n=id"));
		// An edge is named by its synchronisation: the message charts draw the channel from it.
		assertEquals("go! go?", system.getEdge(0, 0).getName() + " " + system.getEdge(1, 0).getName());
		assertEquals("D", system.getLocationName(1, 1));
	}

	@Test
	void statesAndTransitionsAreReadAndSentBackUnchanged() throws Throwable {
		TalvitecSystem system = upload();
		SystemState state = initial(system);
		assertEquals(INITIAL, state.getTextualFormat() + "\n");
		assertEquals("(A, W)", state.traceFormat());

		String sent = run(new RequestEnabledTransitions(system, state) {
			protected void finished(Vector v) {
				result[0] = v;
			}
		}, "ok\n0 0\n1 0\n.\n" + BD + "0 1\n.\n" + AD + ".\n");
		assertEquals("getTransitions\n" + INITIAL, sent);
		Vector<Transition> choices = (Vector<Transition>) result[0];
		assertEquals(2, choices.size());
		Transition sync = choices.get(0);
		assertEquals("0 0\n1 0", sync.getTextualFormat());
		assertEquals("(Sender.A->B, R.W->D)", sync.getEdgeDescription());
		assertTrue(sync.involvesProcess(1) && !choices.get(1).involvesProcess(1));
		assertEquals(BD, sync.getTarget().getTextualFormat() + "\n");

		sent = run(new RequestSuccessor(system, state, sync) {
			protected void finished(SystemState succ) {
				result[0] = succ;
			}
		}, "ok\n" + BD + ".\n");
		assertEquals("getSuccessor\n" + INITIAL + "0 0\n1 0\n.\n", sent);
		assertEquals(sync.getTarget(), result[0]);
		assertArrayEquals(new SystemEdge[] { system.getEdge(0, 0), system.getEdge(1, 0) }, sync.getEdges());
	}

	@Test
	void problemPathsResolveToTheirElements() throws Exception {
		Template sender = (Template) document.getFirst();
		Template receiver = (Template) sender.getNext();
		Edge send = (Edge) sender.getFirst().getNext().getNext();
		Location d = (Location) receiver.getFirst().getNext();
		assertSame(send.getProperty("guard"), problemElement("/nta/template[1]/transition[1]/label[@kind=\"guard\"]"));
		// Without a kind, labels count in the order invariant, guard, synchronisation, assignment.
		assertSame(send.getProperty("synchronisation"), problemElement("/nta/template[1]/transition[1]/label[2]"));
		assertSame(d.getProperty("name"), problemElement("/nta/template[2]/location[2]/name"));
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
		assertEquals("idx = 3 + j + 1, id2 := 3*j + 1", t.translate("idx = id + i, id2 := id*i"));
		assertNull(t.translate(null));
	}

	@Test
	void zoneShowsItsConstraintsAndItsClosedDbm() throws Exception {
		TalvitecSystem system = new TalvitecSystem();
		system.setClocks(new Vector<String>(Arrays.asList("x", "y")));
		LexicalAnalyser lex = new LexicalAnalyser(new ByteArrayInputStream("1 0 5 0\n2 1 2 1\n0 2 -1 1\n.\n".getBytes()));
		lex.nextToken();
		Polyhedron zone = Polyhedron.create(system, lex);
		assertEquals("1 0 5 0\n2 1 2 1\n0 2 -1 1\n.\n", zone.writeTextualFormat());
		assertEquals("x <= 5\ny - x < 2\ny > 1", zone.toString());
		assertEquals("0 - x <= 0\n0 - y < -1\nx - 0 <= 5\nx - y < 4\ny - 0 < 7\ny - x < 2", zone.dbmAsString());
	}

	@Test
	void traceFileReadsIntoSteps() throws Throwable {
		TalvitecSystem system = upload();
		Vector trace = new Parser(new ByteArrayInputStream((INITIAL + BD + "0 1\n1 1\n.\n" + AD + "0 2\n.\n.\n")
				.getBytes())).parseXTRTrace(system);
		assertEquals(3, trace.size());
		Transition first = (Transition) trace.get(0), second = (Transition) trace.get(1);
		assertEquals(0, first.getSize());
		assertEquals(INITIAL, first.getTarget().toXTRFormat());
		// Edges are numbered from 1 in the file.
		assertEquals("0 0\n1 0", second.getTextualFormat());
		assertEquals(AD, ((Transition) trace.get(2)).getTarget().toXTRFormat());
		assertThrows(ProtocolException.class, () -> new Parser(new ByteArrayInputStream((INITIAL + BD + "0 7\n.\n.\n")
				.getBytes())).parseXTRTrace(system));
	}

	/**
	 * A peer that answers options and queries; a query "wait" gets no answer until the
	 * connection is closed.
	 */
	private static void serve(ServerSocket server, List<String> received) {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				PrintStream out = new PrintStream(s.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				out.print("ok\npeer\n.\n");
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					String body = "";
					if (!line.equals("version")) {
						for (String l = in.readLine(); !l.equals("."); l = in.readLine()) {
							body += l + "\n";
						}
					}
					received.add(line + "\n" + body);
					if (body.equals("wait\n")) {
						in.readLine();
					}
					out.print(line.equals("setOptions") || line.equals("version") ? "ok\n.\n"
							: body.equals("E<> R.D\n") ? "ok\n" + TRACE : "error\nsyntax error in query\n.\n");
				}
			} catch (Exception e) {
			}
		}
	}

	@Test
	void queryReturnsTheAnswerLetterAndTheTraceAndCanBeCancelled() throws Throwable {
		TalvitecSystem system = upload();
		List<String> received = new CopyOnWriteArrayList<String>();
		List<Object> feedback = new ArrayList<Object>();
		QueryFeedback f = new QueryFeedback() {
			public void setLength(int length) {
				feedback.add(length);
			}

			public void setCurrent(int position) {
			}

			public void setTrace(char result, Vector path, int loop) {
				feedback.add(result);
				feedback.add(path);
				feedback.add(loop);
			}
		};
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> serve(server, received)).start();
			Engine engine = new Engine(Engine.SERVER, server.getLocalPort(), "localhost", null);
			List<Throwable> errors = new ArrayList<Throwable>();
			engine.addErrorListener(e -> errors.add(e));
			engine.start();
			engine.connect();
			assertEquals('T', engine.query(system, "trace 1\nreuse 0", "E<> R.D", f));
			assertEquals("setOptions\ntrace 1\nreuse 0\n", received.get(1));
			assertEquals("modelCheck\nE<> R.D\n", received.get(2));
			Vector path = (Vector) feedback.get(2);
			assertEquals(Arrays.asList(3, 'T', path, 1), feedback);
			assertEquals("(Sender.A->B, R.W->D)", ((Transition) path.get(1)).traceFormat());
			assertEquals(AD, ((Transition) path.get(2)).getTarget().toXTRFormat());

			// An error reply gives E and reaches the error listeners as usual.
			assertEquals('E', engine.query(system, "trace 0", "E<> (", f));
			assertEquals(1, errors.size());
			assertTrue(errors.get(0) instanceof EngineException);

			// Cancel kills the connection: the waiting query gives E, and after connecting again
			// the next query is answered.
			CompletableFuture<Character> waiting = CompletableFuture.supplyAsync(() -> engine.query(system, "trace 0", "wait", f));
			for (int i = 0; received.size() < 7 && i < 1000; i++) {
				Thread.sleep(10);
			}
			engine.kill();
			assertEquals('E', waiting.get(10, TimeUnit.SECONDS));
			engine.connect();
			assertEquals('T', engine.query(system, "trace 0", "E<> R.D", f));
			// The cancelled request's failure is not reported.
			assertEquals(1, errors.size());
			engine.stop();
		}
	}
}
