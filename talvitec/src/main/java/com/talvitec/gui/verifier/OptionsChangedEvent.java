/*
 * Carries the Options whose values changed to each OptionsChangedListener.
 */
package com.talvitec.gui.verifier;

public class OptionsChangedEvent {

	private Options source;
   
	public OptionsChangedEvent(Options source) {
		this.source = source;
	}

	public Options getSource() {
		return source;
	}

}
