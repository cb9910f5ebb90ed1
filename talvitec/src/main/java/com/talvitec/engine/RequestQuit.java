/*
 * Sends the quit command to the engine, flushes it, then calls the finished hook without waiting
 * for a reply.
 */
package com.talvitec.engine;

import java.io.IOException;

public class RequestQuit extends AbstractEngineRequest
{
    private static String REQUEST = "quit";

    protected void implementation() throws EngineException, ProtocolException, IOException {
        write(REQUEST);
	flush();
	finished();
    }

    /**
     * Called on succes.
     */
    protected void finished() {}

}
