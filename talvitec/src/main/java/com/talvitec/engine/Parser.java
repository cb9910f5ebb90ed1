package com.talvitec.engine;

import com.talvitec.model.system.Pts;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.Transition;

import java.io.IOException;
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
	 * Returns the steps as Transitions; the first has no edges and leads to the initial state.
	 */
	public Vector parseXTRTrace(TalvitecSystem system) throws IOException, ProtocolException {
		try {
			Vector<Transition> trace = new Vector<Transition>();
			lex.nextToken();
			SystemState state = SystemState.create(system, lex);
			trace.add(new Transition(null, null, state));
			while (lex.nextToken() != LexicalAnalyser.EOB) {
				SystemState target = SystemState.create(system, lex);
				lex.nextToken();
				trace.add(new Transition(state, Pts.readEdges(system, lex, 1), target));
				state = target;
			}
			return trace;
		} catch (IndexOutOfBoundsException e) {
			// A process, location or edge number that the system does not have.
			throw new ProtocolException("Trace does not fit the system");
		}
	}
}
