/*
 * Asks the engine for the transitions enabled in a state: sends getTransitions and the state's
 * text, expects ok, then parses entries with Pts.create, each starting at the token just read,
 * until the end-of-block dot, and hands the Vector to finished, which subclasses override.
 */
package com.talvitec.engine;

import com.talvitec.model.system.Pts;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;

import java.io.IOException;
import java.util.Vector;

public class RequestEnabledTransitions extends AbstractEngineRequest {
	private static String REQUEST = "getTransitions";
	private SystemState state;
	private TalvitecSystem system;

	public RequestEnabledTransitions(TalvitecSystem system, SystemState state) {
		this.system = system;
		this.state = state;
	}

	protected void implementation() throws ProtocolException, EngineException,
			IOException {
		write(REQUEST);
		write(state.getTextualFormat());
		flush();
		waitForReply();
		LexicalAnalyser lex = getLexer();
		Vector v = new Vector();
		while (lex.nextToken() != LexicalAnalyser.EOB) {
			v.addElement(Pts.create(system, lex));
		}
		finished(v);
	}

	protected void finished(Vector v) {
	}
}
