package com.talvitec.engine;

import java.util.Vector;

/**
 * Progress of a query run by Engine.query, reported on the thread that called it.
 */
public interface QueryFeedback {

	/**
	 * A trace of length steps follows the answer.
	 */
	void setLength(int length);

	/**
	 * position steps of the trace have been read.
	 */
	void setCurrent(int position);

	/**
	 * The trace has been read: path holds its steps (model.system.Transition), the tail and then
	 * the cycle, and loop is the length of the cycle. path is null when the trace could not be
	 * read.
	 */
	void setTrace(char result, Vector path, int loop);
}
