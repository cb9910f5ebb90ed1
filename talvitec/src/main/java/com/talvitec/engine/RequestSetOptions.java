/*
 * Sends a setOptions command carrying options in textual form, waits for the reply, skips that
 * reply's block and only then calls the finished hook that subclasses override.
 */
package com.talvitec.engine;

import com.talvitec.gui.verifier.Options;

import java.io.IOException;

public class RequestSetOptions extends AbstractEngineRequest {
    private static String REQUEST = "setOptions";
    private Options options;
    private String text;

    public RequestSetOptions(Options theOptions) {
	this.options = theOptions;
    }

    /**
     * Sends options given in the form of Options.getTextualFormat().
     */
    public RequestSetOptions(String textualFormat) {
	this.text = textualFormat;
    }

    protected void implementation() throws EngineException, ProtocolException, IOException {
        write(REQUEST);
        // Options from the first constructor take precedence; otherwise the text from the second
        // constructor is sent unchanged.
        write(options != null ? options.getTextualFormat() : text);
        write(".");
        flush();
	waitForReply();
	this.skipBlock();
	finished();
    }

    protected void finished() {}
}
