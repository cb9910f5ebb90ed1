// Stand-in for the TALVITEC verification server (stubs/server); not the real server.
package stubserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TALVITEC stand-in verification server: a small replacement for the real verification server,
 * which cannot be had. It speaks the program's line protocol (greeting, version, syntaxCheck,
 * newXMLSystem2, getInitialState, getTransitions, getSuccessor, modelCheck, setOptions,
 * getOptionsInfo, quit) and does the work on the uploaded model by exploring its zone graph.
 * With no arguments it serves one session on stdin/stdout; with a port it listens on the
 * loopback address and serves each connection as it comes.
 */
public class Server {
    static final String NAME = "TALVITEC stand-in server (a small replacement for the real verification server)";
    /**
     * The program's built-in option list. Only trace is used here: every representation explores
     * the same zone graph, and reuse changes nothing.
     */
    static final String OPTIONS = "<?xml version=\"1.0\"?>\n<options>\n"
            + "<option type=\"choice\" name=\"trace\" display=\"Diagnostic Trace\" default=\"0\">\n"
            + "<choice name=\"0\" display=\"None\"/>\n<choice name=\"1\" display=\"Some\"/>\n</option>\n"
            + "<option type=\"choice\" name=\"representation\" display=\"State Space Representation\" default=\"0\">\n"
            + "<choice name=\"0\" display=\"Zones\"/>\n<choice name=\"2\" display=\"Compact Zones\"/>\n"
            + "<choice name=\"3\" display=\"Over Approximation\"/>\n</option>\n"
            + "<option type=\"boolean\" name=\"reuse\" display=\"Reuse State Space\" default=\"0\"/>\n</options>\n";

    private final BufferedReader in;
    private final Writer out;
    private final Map<String, String> options = new HashMap<>();
    private Model model;

    Server(InputStream in, OutputStream out) {
        this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        this.out = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.US_ASCII));
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            session(System.in, System.out);
            return;
        }
        ServerSocket socket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.err.println(NAME + " listening on port " + socket.getLocalPort());
        while (true) {
            Socket s = socket.accept();
            new Thread(() -> run(s)).start();
        }
    }

    /** Accepts one connection on the socket and serves it until quit or end of stream. */
    public static void serve(ServerSocket socket) throws IOException {
        run(socket.accept());
    }

    private static void run(Socket s) {
        try (s) {
            session(s.getInputStream(), s.getOutputStream());
        } catch (IOException e) {
            // the client went away
        }
    }

    /** One session: the greeting, then requests until quit or end of stream. */
    public static void session(InputStream in, OutputStream out) throws IOException {
        new Server(in, out).run();
    }

    void run() throws IOException {
        reply("ok\n" + block(NAME));
        for (String line; (line = in.readLine()) != null;) {
            String request = line.trim();
            if (request.equals("quit")) return;
            if (request.isEmpty()) continue;
            String answer;
            try {
                answer = "ok\n" + answer(request);
            } catch (EOFException e) {
                return;
            } catch (Exception e) {
                answer = "error\n" + block(e.getMessage() == null ? e.toString() : e.getMessage());
            }
            reply(answer);
        }
    }

    private void reply(String text) throws IOException {
        out.write(text);
        out.flush();
    }

    /** Text as a block: it ends with a newline and then a line holding only ".". */
    static String block(String text) {
        if (!text.isEmpty() && !text.endsWith("\n")) text += "\n";
        return text + ".\n";
    }

    /** Lines up to one holding only "."; blank lines are left out unless keepBlank. */
    private List<String> lines(boolean keepBlank) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line = in.readLine(); !".".equals(line == null ? null : line.trim()); line = in.readLine()) {
            if (line == null) throw new EOFException();
            if (keepBlank || !line.isBlank()) lines.add(line);
        }
        return lines;
    }

    /** The body of the reply after "ok". */
    private String answer(String request) throws Exception {
        switch (request) {
        case "version":
            return block(NAME + " 1.0");
        case "getOptionsInfo":
            return block(OPTIONS);
        case "setOptions":
            for (String line : lines(false)) {
                String[] nv = line.trim().split(" +", 2);
                options.put(nv[0], nv.length > 1 ? nv[1] : "");
            }
            return ".\n";
        case "syntaxCheck":
        case "newXMLSystem2":
            Model m = new Model(String.join("\n", lines(true)));
            boolean ok = m.problems.isEmpty();
            if (request.equals("newXMLSystem2")) model = ok ? m : null;
            return String.join("", m.problems) + ".\n" + (ok ? system(m) : ".\n");
        case "getInitialState":
            Checker.State init = checker().initial();
            return init == null ? ".\n" : state(init);
        case "getTransitions": {
            Checker c = checker();
            StringBuilder s = new StringBuilder();
            for (Checker.State next : c.successors(readState(c)))
                s.append(entry(next));
            return s + ".\n";
        }
        case "getSuccessor": {
            Checker c = checker();
            Checker.State from = readState(c);
            List<String> t = lines(false);
            for (int[] cand : c.candidates(from)) {
                List<String> pairs = List.of(trans(cand).split("\n"));
                if (pairs.size() == t.size() && pairs.containsAll(t)) {
                    Checker.State next = c.successor(from, cand);
                    return next == null ? ".\n" : state(next) + ".\n";
                }
            }
            return ".\n";
        }
        case "modelCheck":
            return modelCheck(String.join("\n", lines(false)));
        default:
            throw new Exception("unknown request " + request);
        }
    }

    private Checker checker() throws Exception {
        if (model == null) throw new Exception("no system loaded");
        return new Checker(model);
    }

    /** The variables, clocks and processes with their arguments. */
    static String system(Model m) {
        StringBuilder s = new StringBuilder(String.join(" ", m.vars) + "\n" + String.join(" ", m.clocks) + "\n");
        for (Model.Proc p : m.procs) {
            s.append(p.name).append('\n').append(p.template.name).append('\n');
            for (String[] a : p.args)
                s.append(a[0]).append('\n').append(a[1]).append('\n');
            s.append(".\n");
        }
        return s + ".\n";
    }

    static String trans(int[] t) {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < t.length; k += 2)
            s.append(t[k]).append(' ').append(t[k + 1]).append('\n');
        return s.toString();
    }

    /** Location indices, ".", the zone, the values, ".". */
    static String state(Checker.State st) {
        StringBuilder s = new StringBuilder();
        for (int l : st.loc)
            s.append(l).append('\n');
        s.append(".\n").append(st.zone.format());
        for (int v : st.val)
            s.append(v).append('\n');
        return s.append(".\n").toString();
    }

    /** A Pts entry: the transition that reached the state, ".", the state. */
    static String entry(Checker.State st) {
        return trans(st.trans) + ".\n" + state(st);
    }

    /** A state as the client sends it back: three blocks. */
    private Checker.State readState(Checker c) throws Exception {
        List<String> locs = lines(false), zone = lines(false), vals = lines(false);
        Model m = c.model;
        if (locs.size() != m.procs.size() || vals.size() != m.vars.size())
            throw new Exception("state does not fit the system");
        int[] loc = new int[locs.size()], val = new int[vals.size()];
        for (int p = 0; p < loc.length; p++) {
            loc[p] = Integer.parseInt(locs.get(p).trim());
            if (loc[p] < 0 || loc[p] >= m.procs.get(p).inv.length) throw new Exception("no location " + loc[p]);
        }
        for (int v = 0; v < val.length; v++)
            val[v] = Integer.parseInt(vals.get(v).trim());
        Dbm z = new Dbm(m.clocks.size()); // no bounds but x >= 0, then the bounds sent
        for (int i = z.n; i < z.d.length; i++)
            if (i % (z.n + 1) != 0) z.d[i] = Dbm.INF;
        for (String line : zone) {
            String[] f = line.trim().split(" +");
            int i = Integer.parseInt(f[0]), j = Integer.parseInt(f[1]);
            z.d[i * z.n + j] = Dbm.bound(Integer.parseInt(f[2]), f[3].equals("1"));
        }
        if (z.close().isEmpty()) throw new Exception("empty zone");
        return new Checker.State(loc, val, z);
    }

    /** Answers TRUE or FALSE, then the trace when the trace option asks for one. */
    private String modelCheck(String query) throws Exception {
        Checker c = checker();
        String kind;
        Expr a, b = null;
        try {
            Expr.Parser p = new Expr.Parser(query, model.queryScope);
            kind = p.peek() + p.peek(1);
            if (kind.matches("[EA](<>|\\[\\])")) {
                p.pos += 2;
                a = p.expr();
            } else {
                a = p.expr();
                p.expect("-->");
                b = p.expr();
                kind = "-->";
            }
            p.end();
            Expr.Parser.checkConstraint(a, true);
            if (b != null) Expr.Parser.checkConstraint(b, true);
        } catch (Expr.Error e) {
            throw new Exception(e.getMessage() + " in query: " + query.replace('\n', ' '));
        }
        c.max = Math.max(c.max, Math.max(model.maxConstant(a), model.maxConstant(b)));
        Checker.Result r = c.check(kind, a, b);
        StringBuilder s = new StringBuilder(r.holds ? "TRUE\n" : "FALSE\n");
        if (options.getOrDefault("trace", "0").equals("0") || r.tail.isEmpty()) return s + ".\n";
        s.append(r.tail.size()).append('\n').append(r.cycle.size()).append('\n');
        for (List<Checker.State> part : List.of(r.tail, r.cycle))
            for (Checker.State st : part)
                s.append(entry(st));
        return s + ".\n";
    }
}
