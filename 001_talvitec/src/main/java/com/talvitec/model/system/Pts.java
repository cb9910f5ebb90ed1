package com.talvitec.model.system;

import com.talvitec.engine.LexicalAnalyser;
import com.talvitec.engine.ProtocolException;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads one entry of an engine reply that lists transitions with the states they lead to: lines
 * "process edge" closed by ".", then the target state. A "." in place of the state means the
 * target is not known.
 */
public final class Pts {

	private Pts() {
	}

	/**
	 * Entered with the entry's first token already read; on return the entry, including the
	 * state's closing ".", has been consumed.
	 */
	public static Transition create(TalvitecSystem system, LexicalAnalyser lex) throws ProtocolException, IOException {
		final String ERROR = "While reading transition";
		Vector<SystemEdge> edges = new Vector<SystemEdge>();
		while (lex.getToken() != LexicalAnalyser.EOB) {
			if (lex.getToken() != LexicalAnalyser.INT) throw new ProtocolException(ERROR);
			int process = lex.getValue();
			if (lex.nextToken() != LexicalAnalyser.INT) throw new ProtocolException(ERROR);
			edges.add(system.getEdge(process, lex.getValue()));
			if (lex.nextToken() != LexicalAnalyser.NEWLINE) throw new ProtocolException(ERROR);
			lex.nextToken();
		}
		SystemState target = null;
		if (lex.nextToken() != LexicalAnalyser.EOB) {
			target = SystemState.create(system, lex);
		}
		return new Transition(null, edges.toArray(new SystemEdge[edges.size()]), target);
	}

}
