package com.talvitec.engine;

import java.io.BufferedWriter;
import java.io.InputStream;

/**
 * A class that implements this class can be used by an
 * instance of the Engine class to write to the stream
 * as well as reading from the stream.
 *
 */
public interface EngineRequest {
	/**
	 * Runs on the engine's worker thread. Before a connection is made, out and in may be null.
	 */
	void execute(BufferedWriter out, InputStream in) throws Throwable ;	
}
