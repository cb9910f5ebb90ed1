package com.talvitec.gui.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvitec.gui.Main;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.simulator.Trace;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.Server;

/**
 * The Verifier tab as the main window holds it, checking queries on the stand-in server, which
 * runs in this JVM on a loopback port.
 */
class VerifierTest {
    static SystemInspector inspector;

    static Verifier verifier;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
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
        Main.serverOnly = true;
        Main.serverPort = socket.getLocalPort();
        onEdt(() -> {
            inspector = new SystemInspector();
            inspector.openProject(resource("model.xml"));
        });
        verifier = inspector.getVerifier();
    }

    @AfterAll
    static void stop() throws Exception {
        onEdt(() -> inspector.dispose());
        inspector.getEngine().kill();
    }

    @Test
    void editQueriesAndToggleComments() throws Exception {
        setQueries("E<> n == 3", "first", "A[] n <= 3", "second\nline", "A[] true", "");
        onEdt(() -> {
            verifier.deleteQueryAction.actionPerformed(null);
            // Deleting the last query selects the one before it, which the editors then show.
            assertEquals(2, verifier.queryModel.size());
            assertEquals(1, verifier.queryList.getSelectedIndex());
            assertEquals("A[] n <= 3", verifier.propertyEditor.getText());
            assertEquals("second\nline", verifier.commentEditor.getText());
            assertEquals("A[] n <= 3", cellText(1));
            verifier.toggleCommentsAction.actionPerformed(null);
            assertEquals("second line", cellText(1));
            verifier.toggleCommentsAction.actionPerformed(null);
            assertEquals("E<> n == 3", cellText(0));
        });
    }

    @Test
    void checkQueriesOfEachKind() throws Exception {
        setQueries("E<> P.b and n == 3", "", "A[] n <= 3", "", "A[] n < 3", "", "E[] n < 3", "",
                "A<> n == 3", "", "n == 1 --> n == 2", "");
        List<String> messages = check(0, 5);
        assertEquals(Arrays.asList("E<> P.b and n == 3", text("v_propertySatisfied"),
                "A[] n <= 3", text("v_propertySatisfied"), "A[] n < 3",
                text("v_propertyNotSatisfied"), "E[] n < 3", text("v_propertyNotSatisfied"),
                "A<> n == 3", text("v_propertySatisfied"), "n == 1 --> n == 2",
                text("v_propertySatisfied")), messages);
        onEdt(() -> {
            assertTrue(cellIcon(0).endsWith(Verifier.OKAY));
            assertTrue(cellIcon(2).endsWith(Verifier.NOT_OKAY));
        });
    }

    @Test
    void queryWithSyntaxError() throws Exception {
        setQueries("E<> n ==", "");
        SwingUtilities.invokeLater(() -> verifier.checkQueryAction.actionPerformed(null));
        // The server's message comes in a dialog.
        press("OK");
        waitFor(() -> status().contains(text("v_abortMessage")));
        assertEquals(4, ((Query) verifier.queryModel.get(0)).getStatus());
    }

    @Test
    void cancelLongCheck() throws Exception {
        onEdt(() -> inspector.openProject(resource("big.xml")));
        setQueries("A[] a >= 0", "");
        SwingUtilities.invokeLater(() -> verifier.checkQueryAction.actionPerformed(null));
        waitFor(() -> status().contains("A[] a >= 0"));
        int start = status().lastIndexOf("A[] a >= 0");
        press(text("v_cancel"));
        waitFor(() -> {
            List<String> lines = status();
            return lines.subList(start, lines.size()).containsAll(
                    Arrays.asList(text("v_killing"), text("v_abortMessage")));
        });
        // The next check connects and uploads again.
        onEdt(() -> inspector.openProject(resource("model.xml")));
        setQueries("A[] n <= 3", "");
        assertEquals(Arrays.asList("A[] n <= 3", text("v_propertySatisfied")), check(0, 0));
    }

    @Test
    void traceOptionLoadsTraceIntoSimulator() throws Exception {
        // The server's own option list is in the Options menu; its trace option is sent with the
        // query.
        onEdt(() -> {
            JMenu trace = (JMenu) inspector.getJMenuBar().getMenu(5).getItem(0);
            trace.getItem(1).doClick();
        });
        try {
            setQueries("E<> n == 2", "");
            SwingUtilities.invokeLater(() -> verifier.checkQueryAction.actionPerformed(null));
            press("Yes");
            waitFor(() -> status().contains(text("v_propertySatisfied")));
            Trace trace = find(inspector.getSimulator(), Trace.class);
            // The initial state and three steps: a row for each state and each transition.
            waitFor(() -> trace.getModel().getSize() == 7);
        } finally {
            onEdt(() -> ((JMenu) inspector.getJMenuBar().getMenu(5).getItem(0)).getItem(0)
                    .doClick());
        }
    }

    @Test
    void saveQueriesAndOpenProject() throws Exception {
        setQueries("E<> n == 3", "reach\nthree", "A[] n <= 3", "");
        Files.copy(resource("model.xml").openStream(), dir.resolve("model.xml"));
        onEdt(() -> {
            verifier.qFile.setName(dir.resolve("model.q").toString());
            verifier.saveQueriesAction.actionPerformed(null);
            verifier.resetQueries();
            inspector.openProject(dir.resolve("model.xml").toUri().toURL());
            assertEquals(2, verifier.queryModel.size());
            assertEquals("reach\nthree", ((Query) verifier.queryModel.get(0)).getCommentText());
            assertEquals("A[] n <= 3", ((Query) verifier.queryModel.get(1)).getQueryText());
        });
    }

    /** The .q rules: comments with escapes, multi-line queries, //NO_QUERY, and writing back. */
    @Test
    void queryFileRules() throws Exception {
        Path file = dir.resolve("rules.q");
        Files.write(file, Arrays.asList("//This file was generated from TALVITEC", "", "/*",
                "slash \\/ backslash \\\\ e-acute \\u00e9", "two lines", "*/", "E<> n == 3",
                "", "/*", "multi-line", "*/", "A[] n <= 3 \\", "and n >= 0", "", "/*",
                "no query", "*/", "//NO_QUERY", "A[] true"), StandardCharsets.ISO_8859_1);
        String[] expected = {"slash / backslash \\ e-acute \u00e9\ntwo lines", "E<> n == 3",
                "multi-line", "A[] n <= 3 \nand n >= 0", "no query", "", "", "A[] true"};
        onEdt(() -> {
            verifier.loadQueries(file.toUri().toURL());
            assertEquals(Arrays.asList(expected), texts());
            verifier.saveQueriesAction.actionPerformed(null);
            verifier.loadQueries(file.toUri().toURL());
            assertEquals(Arrays.asList(expected), texts());
        });
        String written = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
        assertTrue(written.contains("slash \\/ backslash \\\\ e-acute \\u00e9\n"), written);
        assertTrue(written.contains("/*\nno query\n*/\n//NO_QUERY\n"), written);
    }

    /** Replaces the queries by the given query and comment texts. */
    static void setQueries(String... texts) throws Exception {
        onEdt(() -> {
            verifier.resetQueries();
            for (int i = 0; i < texts.length; i += 2) {
                if (i > 0) {
                    verifier.newQueryAction.actionPerformed(null);
                }
                verifier.propertyEditor.setText(texts[i]);
                verifier.commentEditor.setText(texts[i + 1]);
            }
        });
    }

    /** Checks the queries from first to last and returns the status messages this gives. */
    static List<String> check(int first, int last) throws Exception {
        int start = status().size();
        SwingUtilities.invokeLater(() -> {
            verifier.queryList.setSelectionInterval(first, last);
            verifier.checkQueryAction.actionPerformed(null);
        });
        waitFor(() -> status().size() == start + 2 * (last - first + 1));
        return status().subList(start, status().size());
    }

    static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < verifier.queryModel.size(); i++) {
            Query query = (Query) verifier.queryModel.get(i);
            texts.add(query.getCommentText());
            texts.add(query.getQueryText());
        }
        return texts;
    }

    static String cellText(int i) {
        return cell(i).getText();
    }

    static String cellIcon(int i) {
        return ((ImageIcon) cell(i).getIcon()).getDescription();
    }

    static JLabel cell(int i) {
        return (JLabel) verifier.queryList.getCellRenderer().getListCellRendererComponent(
                verifier.queryList, verifier.queryModel.get(i), i, false, false);
    }

    static List<String> status() {
        List<String> lines = new ArrayList<>();
        try {
            onEdt(() -> {
                ListModel model = ((JList) find(verifier, "statusList")).getModel();
                for (int i = 0; i < model.getSize(); i++) {
                    lines.add((String) model.getElementAt(i));
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return lines;
    }

    static String text(String key) {
        return Verifier.locale.getString(key);
    }

    static URL resource(String name) {
        return VerifierTest.class.getResource(name);
    }

    /** Waits for a dialog with a button of that text and presses it. */
    static void press(String text) throws Exception {
        AbstractButton[] button = new AbstractButton[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && find(w, text) instanceof AbstractButton) {
                    button[0] = (AbstractButton) find(w, text);
                }
            }
            return button[0] != null;
        });
        onEdt(() -> button[0].doClick());
    }

    /** The component of that name or button text, or of that class, in the container. */
    static <T> T find(Container c, Object key) {
        for (Component child : c.getComponents()) {
            if (key.equals(child.getName()) || key.equals(child.getClass())
                    || child instanceof AbstractButton && key.equals(((AbstractButton) child).getText())) {
                return (T) child;
            }
            if (child instanceof Container && find((Container) child, key) != null) {
                return find((Container) child, key);
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    interface Block {
        void run() throws Exception;
    }

    static void onEdt(Block block) throws Exception {
        Exception[] failure = new Exception[1];
        AssertionError[] error = new AssertionError[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                block.run();
            } catch (Exception e) {
                failure[0] = e;
            } catch (AssertionError e) {
                error[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        if (error[0] != null) {
            throw error[0];
        }
    }
}
