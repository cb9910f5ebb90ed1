/*
 * Writes nothing: expects the engine's opening ok, skips the block after it, then calls finished.
 */
package com.talvitec.engine;

import java.io.IOException;

public class RequestHandshake extends AbstractEngineRequest {
	
	protected void implementation() throws EngineException, ProtocolException, IOException {
		waitForReply();
		skipBlock();
		finished();
	}
	
	protected void finished() {
	}
}
