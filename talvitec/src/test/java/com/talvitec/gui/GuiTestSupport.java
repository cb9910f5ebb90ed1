package com.talvitec.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitec.engine.Engine;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import stubserver.Server;

/**
 * What the window tests share: the stand-in server in this JVM, the main window that reaches it,
 * finding components, answering dialogs and file choosers, and running steps on the event thread.
 */
public class GuiTestSupport {
	private static ServerSocket socket;

	/** A step on the event thread that may throw. */
	public interface Step {
		void run() throws Exception;
	}

	/** Starts the stand-in server on a free loopback port and returns the port. */
	public static int startServer() throws IOException {
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> {
			try {
				while (true) {
					Server.serve(socket);
				}
			} catch (IOException e) {
				// closed
			}
		});
		server.setDaemon(true);
		server.start();
		return socket.getLocalPort();
	}

	/** Starts the server and a main window set to reach it, which opens the model and shows. */
	public static SystemInspector openInspector(URL model) throws Exception {
		Main.serverOnly = true;
		Main.serverPort = startServer();
		return edt(() -> {
			SystemInspector inspector = new SystemInspector();
			inspector.openProject(model);
			inspector.setSize(1000, 750);
			inspector.setVisible(true);
			return inspector;
		});
	}

	/** Closes the window, its engine and the server, and puts Main's server settings back. */
	public static void close(SystemInspector inspector) throws Exception {
		edt(() -> inspector.dispose());
		inspector.getEngine().kill();
		socket.close();
		Main.serverOnly = false;
		Main.serverPort = Engine.DEFAULT_PORT;
	}

	/** The lines of the verifier's status list. */
	public static List<String> status(SystemInspector inspector) throws Exception {
		return edt(() -> {
			List<String> lines = new ArrayList<String>();
			ListModel model = named(inspector.getVerifier(), "statusList", JList.class).getModel();
			for (int i = 0; i < model.getSize(); i++) {
				lines.add((String) model.getElementAt(i));
			}
			return lines;
		});
	}

	/** The item with this text in the menus or their submenus. */
	public static AbstractButton menuItem(SystemInspector inspector, String text) {
		for (AbstractButton b : find(inspector.getJMenuBar(), AbstractButton.class)) {
			if (!(b instanceof JMenu) && text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError(text);
	}

	public static AbstractButton toolbar(SystemInspector inspector, String text) {
		return button((JToolBar) ((BorderLayout) inspector.getContentPane().getLayout())
				.getLayoutComponent(BorderLayout.NORTH), text);
	}

	/** The button with this text or tool tip. */
	public static AbstractButton button(Container c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class)) {
			if (text.equals(b.getText()) || text.equals(b.getToolTipText())) {
				return b;
			}
		}
		throw new AssertionError(text);
	}

	/** The item with this text in the popup menu that is open. */
	public static AbstractButton popupItem(String text) throws Exception {
		return edt(() -> button((Container) MenuSelectionManager.defaultManager().getSelectedPath()[0]
				.getComponent(), text));
	}

	public static <T> T named(Container c, String name, Class<T> type) {
		for (T found : find(c, type)) {
			if (name.equals(((Component) found).getName())) {
				return found;
			}
		}
		throw new AssertionError(name);
	}

	/** The components of the type in the container, also in the menus of its menus. */
	public static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		if (c instanceof JMenu) {
			found.addAll(find(((JMenu) c).getPopupMenu(), type));
		}
		return found;
	}

	/** Clicks row i of the chooser's check box list, which toggles it. */
	public static void toggle(Container dialog, int i) {
		JList list = find(dialog, JList.class).get(0);
		Point p = list.indexToLocation(i);
		list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, p.x + 2, p.y + 2, 1, false));
	}

	public static void choose(Container dialog, File file) {
		JFileChooser chooser = find(dialog, JFileChooser.class).get(0);
		chooser.setSelectedFile(file);
		chooser.approveSelection();
	}

	/**
	 * Waits for a dialog, lets answer close it on the event thread, and returns its message
	 * (empty when it has no JOptionPane).
	 */
	public static String dialog(Consumer<JDialog> answer) throws Exception {
		JDialog dialog = await(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					return (JDialog) w;
				}
			}
			return null;
		});
		return edt(() -> {
			List<JOptionPane> panes = find(dialog, JOptionPane.class);
			String text = panes.isEmpty() ? "" : String.valueOf(panes.get(0).getMessage());
			answer.accept(dialog);
			return text;
		});
	}

	/** Waits for a dialog with a button of this text and presses it. */
	public static void press(String text) throws Exception {
		AbstractButton button = await(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					for (AbstractButton b : find(w, AbstractButton.class)) {
						if (text.equals(b.getText())) {
							return b;
						}
					}
				}
			}
			return null;
		});
		edt(() -> button.doClick());
	}

	public static void until(Callable<Boolean> condition) throws Exception {
		await(() -> condition.call() ? Boolean.TRUE : null);
	}

	/** Asks on the event thread until the answer is not null, and returns it. */
	private static <T> T await(Callable<T> lookup) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		for (T found = edt(lookup); ; found = edt(lookup)) {
			if (found != null) {
				return found;
			}
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	public static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	public static void edt(Step step) throws Exception {
		edt(() -> {
			step.run();
			return null;
		});
	}

	/**
	 * Runs c on the event thread and returns its result once the tasks it queued (tree updates,
	 * the rest of a step a dialog answered) have run too.
	 */
	public static <T> T edt(Callable<T> c) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return c.call();
		}
		FutureTask<T> task = new FutureTask<T>(c);
		SwingUtilities.invokeAndWait(task);
		SwingUtilities.invokeAndWait(() -> {
		});
		try {
			return task.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		}
	}
}
