package com.talvitec.engine;

import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.Transition;

import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a trace file (.xtr): the initial state, then for each step the state it leads to followed
 * by its edges as lines "process edge" (edges numbered from 1) and ".", and a last "." that ends
 * the trace. States are in the wire format.
 */
public class Parser {

	private LexicalAnalyser lex;

	public Parser(InputStream in) {
		lex = new LexicalAnalyser(in);
	}

	/**
	 * Returns the steps as Transitions; the first has no edges and leads to the initial state. A
	 * read or format error is thrown unchecked, as the IOException or ProtocolException it is.
	 */
	public Vector parseXTRTrace(TalvitecSystem system) {
		try {
			Vector<Transition> trace = new Vector<Transition>();
			lex.nextToken();
			SystemState state = SystemState.create(system, lex);
			trace.add(new Transition(null, null, state));
			while (lex.nextToken() != LexicalAnalyser.EOB) {
				SystemState target = SystemState.create(system, lex);
				Vector<SystemEdge> edges = new Vector<SystemEdge>();
				while (lex.nextToken() != LexicalAnalyser.EOB) {
					int process = lex.getValue();
					if (lex.getToken() != LexicalAnalyser.INT || lex.nextToken() != LexicalAnalyser.INT)
						throw new ProtocolException("While reading trace");
					edges.add(system.getEdge(process, lex.getValue() - 1));
					if (lex.nextToken() != LexicalAnalyser.NEWLINE) throw new ProtocolException("While reading trace");
				}
				trace.add(new Transition(state, edges.toArray(new SystemEdge[edges.size()]), target));
				state = target;
			}
			return trace;
		} catch (IndexOutOfBoundsException e) {
			// A process, location or edge number that the system does not have.
			throw Parser.<RuntimeException>rethrow(new ProtocolException("Trace does not fit the system"));
		} catch (Exception e) {
			throw Parser.<RuntimeException>rethrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
