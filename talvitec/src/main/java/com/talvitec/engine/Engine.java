/*
 * Runs every engine request on one worker thread: public calls wrap work in Runnables, schedule()
 * queues them in FIFO order and background() runs them one at a time, so requests reach the stream
 * in call order without overlapping. start() must come first, since nothing is queued while no
 * worker exists. The streams that the Connect request sets are shared by every later request,
 * errors go to ErrorListeners, and getTransitions and query block their caller until the worker
 * reaches the result.
 */
package com.talvitec.engine;

import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.event.EventListenerList;

public class Engine {
	public static int LOCAL = 0;
	public static int SERVER = 1;
	public static int BOTH = 2;

	public static String DEFAULT_HOST = "localhost";
	public static int DEFAULT_PORT = 2350;

	private int serverPort;
	private String serverHost;
	private String serverPath;
	private int connectionMode;

	private int connectedPort;

	/**
	 * Set by kill() and cleared by connect(); while set, fireErrorOccurred drops every error, so
	 * the failure of a request whose socket kill() just closed reaches no listener.
	 */
	private boolean killing = false;
	private Process process;
	private Thread thread;
	private BlockingQueue<Runnable> tasks;
	private Socket socket;
	private BufferedWriter out;
	private InputStream in;

	private EventListenerList errorListenerList;
	private EventListenerList connectionListenerList;

	public Engine() {
		this(SERVER, DEFAULT_PORT, DEFAULT_HOST, null);
	}

	public Engine(int connectionMode, int port, String host, String path) {
		this.connectionMode = connectionMode;
		this.serverPort = port;
		this.serverHost = host;
		this.serverPath = path;

		tasks = new LinkedBlockingQueue<Runnable>();

		errorListenerList = new EventListenerList();
		connectionListenerList = new EventListenerList();
	}

	public synchronized void addErrorListener(ErrorListener l) {
		errorListenerList.add(ErrorListener.class, l);
	}

	public synchronized void removeErrorListener(ErrorListener l) {
		errorListenerList.remove(ErrorListener.class, l);
	}

	protected synchronized void fireErrorOccurred(Throwable e) {
		if (!killing) {
			Object[] listeners = errorListenerList.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ErrorListener.class) {
					((ErrorListener) listeners[i + 1]).errorOccurred(e);
				}
			}
		}
	}

	public synchronized void addConnectionListener(ConnectionListener l) {
		connectionListenerList.add(ConnectionListener.class, l);
	}

	public synchronized void removeConnectionListener(ConnectionListener l) {
		connectionListenerList.remove(ConnectionListener.class, l);
	}

	protected synchronized void fireConnectionEvent(String version) {
		Object[] listeners = connectionListenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ConnectionListener.class) {
				((ConnectionListener) listeners[i + 1]).connected(this, version);
			}
		}
	}

	protected synchronized void fireDisconnectionEvent() {
		Object[] listeners = connectionListenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ConnectionListener.class) {
				((ConnectionListener) listeners[i + 1]).disconnected(this);
			}
		}
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int port) {
		this.serverPort = port;
	}

	public int getConnectionMode() {
		return connectionMode;
	}

	public void setConnectionMode(int mode) {
		this.connectionMode = mode;
	}

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String host) {
		this.serverHost = host;
	}

	public String getServerPath() {
		return serverPath;
	}
	
	public int getConnectedPort () {
		return connectedPort;
	}

	public void setServerPath(String path) {
		this.serverPath = path;
	}
	
	public boolean isConnected()
	{
		return (socket != null || process != null);
	}
	
	public boolean isRemoteConnection() {
		return (socket != null);
	}
		
	private void setOutputStream(OutputStream out) {
		this.out = new BufferedWriter(new OutputStreamWriter(out));
	}

	private void setRemoteConnection(Socket socket) throws IOException {
		this.socket = socket;
		this.connectedPort = serverPort;
		setOutputStream(socket.getOutputStream());
		this.in = socket.getInputStream();
	}

	private void setLocalConnection(Process process) throws IOException {
		this.process = process;
		setOutputStream(process.getOutputStream());
		this.in = process.getInputStream();
	}

	public synchronized void connect() {
		killing = false;

		// The worker runs these in order: Connect sets out and in, the handshake reads the
		// engine's greeting, and the version request fires the connected event. Each request reads
		// the streams only when it runs, so queueing all three at once works.
		request(new Connect(this) {
			public void remoteConnect(Socket s) throws IOException {
				Engine.this.setRemoteConnection(s);
			}

			public void localConnect(Process p) throws IOException {
				Engine.this.setLocalConnection(p);
			}
		});

		request(new RequestHandshake());
		request(new RequestVersion() {
			public void gotVersion(final String version) {
				Engine.this.fireConnectionEvent(version);
			}
		});
	}

	public synchronized void disconnect() {
		// Queued rather than run at once, so every request already waiting finishes on the open
		// connection before it is closed; the disconnected event fires even when closing throws.
		schedule(new Runnable() {
			public void run() {
				try {
					connectedPort = -1;
					if (socket != null) {
						try {
							socket.close();
						}
						catch (IOException e) {
						}
						socket = null;
					}
					if (process != null) {
						// The lock is held before the watcher starts, so its notify cannot come
						// before lock.wait; the process gets up to 2000 ms to end by itself before
						// destroy().
						final Object lock = new Object();
						synchronized (lock) {
							Thread t = new Thread() {
								public void run() {
									try {
										process.waitFor();
									} catch (InterruptedException e) {
										// ignore
									}
									synchronized (lock) {
										lock.notify();
									}
								}
							};
							t.start();
							try {
								lock.wait(2000);
							} catch (InterruptedException e) {
							}
							process.destroy();
							process = null;
						}
					}
				} catch (Throwable e) {
					fireErrorOccurred(e);
				}
				fireDisconnectionEvent();
			}
		});
	}

	/**
	 * Runs at once on the caller's thread, not through the queue, so it can cut off a request that
	 * is blocked reading; the disconnected event fires even when nothing was connected.
	 */
	public synchronized void kill() {
		killing = true;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
		if (process != null) {
			process.destroy();
			process = null;
		}
		fireDisconnectionEvent();
	}

	public synchronized void start() {
		if (thread == null) {
			thread = new Thread() {
				public void run() {
					background();
				}
			};
			thread.start();
		}
	}

	/**
	 * kill() first makes a blocked request fail so the queue can drain; the interrupt then ends
	 * background()'s take.
	 */
	public void stop() {
		if (thread != null) {
			kill();
			waitUntilIdle();
			thread.interrupt();
		}
	}
	
	/**
	 * Queues a task that releases a semaphore and waits for it; with one worker and a FIFO queue,
	 * every task queued earlier has then run.
	 */
	public void waitUntilIdle() {
		try
		{
			final Semaphore sem = new Semaphore(0);
			schedule(new Runnable() {
				public void run() {
					sem.release();
				}
			});
			sem.acquire();
		}
		catch (InterruptedException e) { }
	}

	public synchronized void request(final EngineRequest request) {
		// The streams are read from the fields when the task runs, not when it is queued, and any
		// Throwable that execute rethrows goes to the error listeners.
		schedule(new Runnable() {
			public void run() {
				try {
					request.execute(out, in);
				} catch (Throwable e) {
					fireErrorOccurred(e);
				}
			}
		});
	}

	/**
	 * Asks for the transitions enabled in state and blocks until they are in: a Vector of
	 * model.system.Transition, each with the state it leads to. A failure is thrown here and not
	 * passed to the error listeners, since the caller may hold this engine's lock, which
	 * notifying them needs.
	 */
	public Vector getTransitions(TalvitecSystem system, SystemState state) throws Exception {
		// One-element arrays let the anonymous request hand its result and failure back to this
		// thread; waitUntilIdle makes sure the worker has written them before they are read.
		final Vector[] result = new Vector[1];
		final Throwable[] failure = new Throwable[1];
		request(new RequestEnabledTransitions(system, state) {
			protected void finished(Vector v) {
				result[0] = v;
			}

			protected void error(Throwable e) {
				failure[0] = e;
			}
		});
		waitUntilIdle();
		if (failure[0] != null) {
			throw failure[0] instanceof Exception ? (Exception) failure[0] : new Exception(failure[0]);
		}
		return result[0];
	}

	/**
	 * Sends options (as Options.getTextualFormat() gives them) and then query, and blocks until
	 * the answer is in. Returns the first letter of the server's answer, T (satisfied), F (not
	 * satisfied) or M (maybe satisfied), or E when a request fails or the connection is killed,
	 * as Cancel does. Failures also reach the error listeners, so the caller must not hold this
	 * engine's lock. A trace is reported to feedback on the calling thread. Like waitUntilIdle,
	 * this needs start().
	 */
	public char query(TalvitecSystem system, String options, String query, QueryFeedback feedback) {
		final BlockingQuery request = new BlockingQuery(system, query);
		final CountDownLatch done = new CountDownLatch(1);
		request(new RequestSetOptions(options) {
			// Marks the query failed but still rethrows, so the options failure reaches the error
			// listeners and the query's answer becomes E.
			protected void error(Throwable e) throws Throwable {
				request.failed = true;
				throw e;
			}
		});
		request(request);
		// Counted down after the query's failure, if any, has been reported.
		schedule(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		boolean started = false;
		boolean finished = false;
		// Polls every 100 ms until the marker task has run, passing progress to feedback:
		// setLength once, the first time the worker has read a trace length, then the current
		// length on each pass.
		while (!finished) {
			try {
				finished = done.await(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return 'E';
			}
			if (request.length >= 0) {
				if (!started) {
					feedback.setLength(request.length);
					started = true;
				}
				feedback.setCurrent(request.getCurrentLength());
			}
		}
		// The latch's countDown happens before await returns, so answer, failed, path and loop
		// written on the worker are seen here without being volatile.
		char result = request.failed ? 'E' : request.answer;
		if (started) {
			feedback.setTrace(result, request.path, request.loop);
		}
		return result;
	}

	/**
	 * The request behind query(): keeps what the worker reads for the calling thread.
	 */
	private static class BlockingQuery extends RequestQuery {
		private volatile int length = -1;
		private char answer = 'E';
		private Vector path;
		private int loop;
		private boolean failed;

		BlockingQuery(TalvitecSystem system, String query) {
			super(system, query);
		}

		protected void gotAnswer(char res) {
			answer = res;
		}

		protected void gotTraceLength(int length) {
			this.length = length;
		}

		/**
		 * Joins tail and cycle into one path and keeps the cycle's size: a tail of 3 entries and a
		 * cycle of 2 give a path of 5 with loop 2. With no tail, path stays null.
		 */
		protected void gotTrace(Vector tail, Vector cycle) {
			if (tail != null) {
				path = new Vector(tail);
				path.addAll(cycle);
				loop = cycle.size();
			}
		}

		protected void error(Throwable e) throws Throwable {
			failed = true;
			throw e;
		}
	}

	/**
	 * Puts nothing on the queue until start() has created the worker; the queue is unbounded, so
	 * put does not block.
	 */
	private synchronized void schedule(Runnable task) {
		if (thread != null) {
			try {
				tasks.put(task);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void background() {
		try {
			while (true) {
				Runnable task = tasks.take();
				task.run();
			}
		} catch (InterruptedException e) {
			// exit
		}
	}
}
