package com.talvitec.engine;

import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;

import java.io.IOException;

/**
 * This class is used to get the initial state (see com.talvitec.model.system) 
 * of an Talvitec system from the engine.
 *
 */
public class RequestInitial extends AbstractEngineRequest {
	private static String REQUEST = "getInitialState";
	private TalvitecSystem system;

	public RequestInitial(TalvitecSystem system) {
		this.system = system;
	}

	protected void implementation() throws EngineException, ProtocolException, IOException {
		write(REQUEST);
		flush();
		waitForReply();
		LexicalAnalyser lex = getLexer();
		// An immediate end-of-block line means no initial state, reported as null. Otherwise
		// SystemState.create starts from the token already read.
		if (lex.nextToken() != LexicalAnalyser.EOB) {
			finished(SystemState.create(system, lex));
		} else {
			finished(null);
		}
	}
	
	protected void finished(SystemState state) {
	}
}
