package com.talvitec.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EngineConnectTest {

	@Test
	void connectReportsTheServerVersion() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept()) {
					PrintStream out = new PrintStream(s.getOutputStream(), true);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					out.print("ok\ngreeting\n.\n");
					out.flush();
					if ("version".equals(in.readLine())) {
						out.print("ok\npeer 1.2\n.\n");
						out.flush();
					}
					in.readLine();
				} catch (Exception e) {
				}
			});
			peer.start();
			BlockingQueue<String> versions = new ArrayBlockingQueue<String>(1);
			Engine engine = new Engine(Engine.SERVER, server.getLocalPort(), "localhost", null);
			engine.addConnectionListener(new ConnectionListener() {
				public void connected(Engine engine, String version) {
					versions.add(version);
				}

				public void disconnected(Engine engine) {
				}
			});
			engine.start();
			engine.connect();
			assertEquals("peer 1.2\n", versions.poll(10, TimeUnit.SECONDS));
			engine.stop();
		}
	}
}
