/*
 * Receives Engine's connected events, with the engine's version string, and its disconnected
 * events.
 */
package com.talvitec.engine;

import java.util.EventListener;

public interface ConnectionListener extends EventListener {
	void connected(Engine engine, String version);
	void disconnected(Engine engine);
}
