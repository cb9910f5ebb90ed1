/*
 * Sends getOptionsInfo, expects ok, and passes the reply block's text, without its closing dot, to
 * gotOptionsInfo for subclasses to use.
 */
package com.talvitec.engine;

import java.io.IOException;

public class RequestOptionsInfo extends AbstractEngineRequest {
	private static final String REQUEST = "getOptionsInfo";

	protected void implementation() throws EngineException, ProtocolException, IOException {
		write(REQUEST);
		flush();
		waitForReply();
		gotOptionsInfo(getLexer().readBlock());
	}
	
	protected void gotOptionsInfo(String info) {
	}
}
