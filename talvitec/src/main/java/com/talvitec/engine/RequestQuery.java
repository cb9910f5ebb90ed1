package com.talvitec.engine;

import com.talvitec.model.system.Pts;
import com.talvitec.model.system.TalvitecSystem;

import java.io.IOException;
import java.util.Vector;

/**
 * Sends one query for model checking and reads the answer, then optionally a trace made of a tail
 * and a cycle of states, reporting each step through the protected hooks.
 */
public class RequestQuery extends AbstractEngineRequest {
    private static final String REQUEST = "modelCheck";

    private String query;
    private TalvitecSystem system;
    /**
     * Count of trace states parsed so far; it is raised on the request thread and read through
     * getCurrentLength, so both sides hold this object's lock.
     */
    private int current = 0;

    public RequestQuery(TalvitecSystem sys,String theQuery) {
        system = sys;
	query = theQuery;
    }

    protected void implementation() throws EngineException,
					   ProtocolException,
					   IOException {
        final String ERROR = "While processing query";
	char res;
	Vector trace = null;

	// Request query.
	this.write(REQUEST);
	this.write(query);
	this.write(".");
	this.flush();

	// Read positive, negative, A, or X.
	waitForReply();
	LexicalAnalyser lex = getLexer();
	if (lex.nextToken() != LexicalAnalyser.WORD)
	    throw new ProtocolException(ERROR);
	// Only the first character of the answer word is passed on.
	res = lex.getWord().charAt(0);
	if (lex.nextToken() != LexicalAnalyser.NEWLINE)
	    throw new ProtocolException(ERROR);

	gotAnswer(res);
	// When the block ends right after the answer, no trace follows and neither gotTraceLength nor
	// gotTrace is called.
	if (lex.nextToken() == LexicalAnalyser.EOB) return; // end

	// Check token is a number
	if (lex.getToken() != LexicalAnalyser.INT)
	    throw new ProtocolException(ERROR);
	int tailLength = lex.getValue();
	// Check that next token is a newline
	if (lex.nextToken() != LexicalAnalyser.NEWLINE)
	    throw new ProtocolException(ERROR);
	// Check token is a number
	if ((lex.nextToken() != LexicalAnalyser.INT))
	    throw new ProtocolException(ERROR);
	int cycleLength = lex.getValue();
	// Check that next token is a newline
	if (lex.nextToken() != LexicalAnalyser.NEWLINE)
	    throw new ProtocolException(ERROR);
	// Reported before parsing so progress can be measured against it: a tail of 3 and a cycle of 2
	// give 5.
	gotTraceLength(tailLength+cycleLength);

	Vector tail = null;
	Vector cycle = null;
	try {
	    tail = new Vector();
	    for (int i = 0; i < tailLength; i++) {
		lex.nextToken();
		tail.addElement(Pts.create(system,lex));
		synchronized(this) { current++; }
	    }
	    cycle = new Vector();
	    for (int i = 0; i < cycleLength; i++) {
		lex.nextToken();
		cycle.addElement(Pts.create(system,lex));
		synchronized(this) { current++; }
	    }
	    if (lex.nextToken() != LexicalAnalyser.EOB)
		throw new ProtocolException(ERROR);
	} catch (Throwable e) {
	    // On failure no partial trace is reported.
	    gotTrace(null, null);
	    // gotTrace has already been called with nulls, so it is called exactly once whether or not
	    // parsing succeeds.
	    throw e;
	}
	gotTrace(tail, cycle);
    }

    public synchronized int getCurrentLength() { return current; }

    /**
     * Called with a positive, negative, A, or X
     */
    protected void gotAnswer(char res) {}

    /**
     * Called with the length of the trace
     * received as a proper trace.
     * @see #gotTrace
     */
    protected void gotTraceLength(int length) {}

    /**
     * @see #gotTraceLength
     */
    protected void gotTrace(Vector tail, Vector cycle) {}
}
