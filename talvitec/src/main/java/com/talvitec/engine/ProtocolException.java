/*
 * Checked exception for replies whose tokens break the expected layout.
 */
package com.talvitec.engine;

public class ProtocolException extends Exception {

	public ProtocolException() {
		super();
	}

	public ProtocolException(String s) {
		super(s);
	}
}
