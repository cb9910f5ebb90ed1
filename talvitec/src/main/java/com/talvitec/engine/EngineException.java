/*
 * Checked exception for an engine error reply or a failed connection.
 */
package com.talvitec.engine;

public class EngineException extends Exception {

	public EngineException() {
		super();
	}

	public EngineException(String s) {
		super(s);
	}
}
