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
public class Pts {

	/**
	 * Entered with the entry's first token already read; on return the entry, including the
	 * state's closing ".", has been consumed.
	 */
	public static Transition create(TalvitecSystem system, LexicalAnalyser lex) throws ProtocolException, IOException {
		SystemEdge[] edges = readEdges(system, lex, 0);
		SystemState target = null;
		if (lex.nextToken() != LexicalAnalyser.EOB) {
			target = SystemState.create(system, lex);
		}
		return new Transition(null, edges, target);
	}

	/**
	 * Reads lines "process edge" and the closing ".", entered with the first token already read.
	 * first is the number the text gives a process's first edge.
	 */
	public static SystemEdge[] readEdges(TalvitecSystem system, LexicalAnalyser lex, int first) throws ProtocolException, IOException {
		final String ERROR = "While reading transition";
		Vector<SystemEdge> edges = new Vector<SystemEdge>();
		while (lex.getToken() != LexicalAnalyser.EOB) {
			if (lex.getToken() != LexicalAnalyser.INT) throw new ProtocolException(ERROR);
			int process = lex.getValue();
			if (lex.nextToken() != LexicalAnalyser.INT) throw new ProtocolException(ERROR);
			edges.add(system.getEdge(process, lex.getValue() - first));
			if (lex.nextToken() != LexicalAnalyser.NEWLINE) throw new ProtocolException(ERROR);
			lex.nextToken();
		}
		return edges.toArray(new SystemEdge[edges.size()]);
	}

}
