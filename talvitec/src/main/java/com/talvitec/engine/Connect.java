/*
 * Opens the engine link by connection mode: LOCAL starts the program at the server path, SERVER
 * opens a socket to host and port, and any other mode tries the socket and falls back to the
 * program when it fails. The socket or process is passed to remoteConnect or localConnect, which
 * Engine overrides to adopt its streams.
 */
package com.talvitec.engine;

import java.io.IOException;
import java.net.Socket;

public class Connect extends AbstractEngineRequest {
	private Engine engine;

	public Connect(Engine engine) {
		this.engine = engine;
	}

	protected void connectLocal() throws EngineException {
		try {
			String cmd[] = { engine.getServerPath() };
			localConnect(Runtime.getRuntime().exec(cmd));
		} catch (IOException e) {
			throw new EngineException(e.getMessage());
		}
	}

	protected void connectRemote() throws EngineException {
		try {
			remoteConnect(new Socket(engine.getServerHost(), engine.getServerPort()));
		} catch (IOException e) {
			if (engine.getConnectionMode() == Engine.SERVER) {
				throw new EngineException(e.getMessage());
			} else {
				connectLocal();
			}
		}
	}

	protected void implementation() throws EngineException {
		if (engine.getConnectionMode() != Engine.LOCAL) {
			connectRemote();
		} else {
			connectLocal();
		}
	}
	
	public void remoteConnect(Socket s) throws IOException {
	}
	
	public void localConnect(Process p) throws IOException {
	}
}
