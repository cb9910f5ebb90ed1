/*
 * Requests the engine's version and passes the whole reply block, read as one string, to the
 * gotVersion hook.
 */
package com.talvitec.engine;

import java.io.IOException;

public class RequestVersion extends AbstractEngineRequest
{
    private static final String REQUEST = "version";

    protected void implementation()
        throws EngineException, ProtocolException, IOException
    {
	write(RequestVersion.REQUEST);
	flush();
	waitForReply();
        gotVersion(getLexer().readBlock());
    }

    protected void gotVersion(String version) {}
}
