/*
 * Asks the engine for the successor of a state under a transition: both are written in textual
 * form, then the reply is parsed into a SystemState or, if the reply is empty, reported as null
 * through the finished hook.
 */
package com.talvitec.engine;

import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.SystemTransition;
import com.talvitec.model.system.TalvitecSystem;

import java.io.IOException;

public class RequestSuccessor extends AbstractEngineRequest {
    private static String REQUEST = "getSuccessor";

    private SystemState state;
    private SystemTransition trans;
    private TalvitecSystem system;

    public RequestSuccessor(TalvitecSystem system,
			    SystemState state,
			    SystemTransition trans)
    {
	this.system = system;
	this.state = state;
	this.trans = trans;
    }

    protected void implementation() throws ProtocolException, EngineException, IOException {
	final LexicalAnalyser lex = getLexer();
	write(REQUEST);
	write(state.getTextualFormat());
	write(trans.getTextualFormat());
	write(".");
	flush();
	waitForReply();
	// An immediate end of block means no successor; otherwise exactly one state must come,
	// followed by the end of block.
	if (lex.nextToken() != LexicalAnalyser.EOB) {
	    finished(SystemState.create(system,lex));
	    if (lex.nextToken() != LexicalAnalyser.EOB)
		throw new ProtocolException("End of block expected");
	} else {
	    finished(null);
	}
    }

    /**
     * Called on succes.
     */
    protected void finished(SystemState succ) {}
}
