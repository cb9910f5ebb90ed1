package com.talvitec.engine;

import com.talvitec.gui.verifier.Options;

import java.io.IOException;

public class RequestSetOptions extends AbstractEngineRequest {
    private static String REQUEST = "setOptions";
    private Options options;

    public RequestSetOptions(Options theOptions) {
	this.options = theOptions;
    }

    /**
     * The reply block is skipped unread, so finished is called only once a reply has arrived and
     * been consumed.
     */
    protected void implementation() throws EngineException, ProtocolException, IOException {
        write(REQUEST);
        write(options.getTextualFormat());
        write(".");
        flush();
	waitForReply();
	this.skipBlock();
	finished();
    }

    protected void finished() {}
}
