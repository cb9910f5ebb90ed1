// Stand-in for the TALVITEC verification server (stubs/server); not the real server.
package stubserver;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import stubserver.Expr.Sym;

/**
 * Part of the TALVITEC stand-in verification server (not the real server). Reads the uploaded
 * XML model (nta, declaration, template, instantiation, system) and builds the processes of its
 * system line. Problems are kept as protocol text: type, element path, position, message.
 */
class Model {
    /** One template as read from the XML, with the paths its texts are reported under. */
    static class Template {
        String name, params, decls, path;
        int init = -1;
        List<String> locNames = new ArrayList<>(), invariants = new ArrayList<>();
        List<Boolean> urgent = new ArrayList<>(), committed = new ArrayList<>();
        List<String[]> edges = new ArrayList<>(); // {source, target, guard, sync, assign, select}
    }

    /** One edge of a process, its labels resolved in the process's scope. */
    static class Edge {
        int src, dst, chan = -1;
        boolean send;
        Expr guard;
        List<Expr[]> assign = new ArrayList<>(); // {target name, value}
    }

    /** One process: an instance of a template with its arguments. */
    static class Proc {
        String name;
        Template template;
        /** {parameter, argument text}; null while the template is only checked. */
        List<String[]> args = new ArrayList<>();
        /** Where the name and the arguments stand in the instantiation or system text. */
        List<int[]> at = new ArrayList<>();
        String source, sourcePath;
        Expr[] inv;
        boolean[] urgent, committed;
        List<Edge> edges = new ArrayList<>();
    }

    /** The errors found; the model is usable only when there are none. */
    final Set<String> problems = new LinkedHashSet<>();
    final List<Template> templates = new ArrayList<>();
    final List<Proc> procs = new ArrayList<>();
    final List<String> vars = new ArrayList<>(), clocks = new ArrayList<>();
    final List<Integer> init = new ArrayList<>(), lo = new ArrayList<>(), hi = new ArrayList<>();
    final List<Boolean> urgentChans = new ArrayList<>();
    final Map<String, Sym> globals = new HashMap<>();
    /** Names a query may use: globals, P.x for a process's own names and P.L for its locations. */
    final Map<String, Sym> queryScope = new HashMap<>();
    /** Largest constant compared with a clock. */
    int max;

    void problem(String path, String text, int start, int end, String message) {
        problems.add("error\n" + path + "\n" + Expr.position(text, start, end) + "\n" + Server.block(message));
    }

    void error(String path, String text, Expr.Error e) {
        problem(path, text, e.start, e.end, e.getMessage());
    }

    static String text(Element parent, String tag, String kind) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(tag)
                    && (kind == null || kind.equals(((Element) n).getAttribute("kind"))))
                return n.getTextContent();
        return "";
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(tag))
                list.add((Element) n);
        return list;
    }

    /** Reads the model; syntax and type errors end up in problems. */
    Model(String xml) {
        Element nta;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            nta = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            problem("/nta", "", 0, 0, "cannot read XML: " + e.getMessage());
            return;
        }
        String decls = text(nta, "declaration", null);
        declare(decls, "/nta/declaration", globals, "");
        int globalVars = vars.size(), globalClocks = clocks.size();
        List<Element> ts = children(nta, "template");
        for (int i = 0; i < ts.size(); i++) {
            Template t = new Template();
            Element te = ts.get(i);
            t.path = "/nta/template[" + (i + 1) + "]";
            t.name = text(te, "name", null).trim();
            t.params = text(te, "parameter", null);
            t.decls = text(te, "declaration", null);
            if (!t.name.matches("[A-Za-z_]\\w*"))
                problem(t.path + "/name", t.name, 0, t.name.length(), "invalid template name");
            for (Template o : templates)
                if (o.name.equals(t.name))
                    problem(t.path + "/name", t.name, 0, t.name.length(), "duplicate template name");
            Map<String, Integer> ids = new HashMap<>();
            List<Element> ls = children(te, "location");
            for (int j = 0; j < ls.size(); j++) {
                Element l = ls.get(j);
                ids.put(l.getAttribute("id"), j);
                t.locNames.add(text(l, "name", null).trim());
                t.invariants.add(text(l, "label", "invariant"));
                t.urgent.add(!children(l, "urgent").isEmpty());
                t.committed.add(!children(l, "committed").isEmpty());
            }
            for (Element e : children(te, "init"))
                t.init = ids.getOrDefault(e.getAttribute("ref"), -1);
            if (t.init < 0)
                problem(t.path + "/name", t.name, 0, t.name.length(), "no initial location");
            List<Element> es = children(te, "transition");
            for (int j = 0; j < es.size(); j++) {
                Element e = es.get(j);
                List<Element> src = children(e, "source"), dst = children(e, "target");
                Integer s = src.isEmpty() ? null : ids.get(src.get(0).getAttribute("ref"));
                Integer d = dst.isEmpty() ? null : ids.get(dst.get(0).getAttribute("ref"));
                if (s == null || d == null)
                    problem(t.path + "/transition[" + (j + 1) + "]", "", 0, 0, "edge without source or target");
                t.edges.add(new String[] { "" + s, "" + d, text(e, "label", "guard"),
                        text(e, "label", "synchronisation"), text(e, "label", "assignment"), text(e, "label", "select") });
            }
            templates.add(t);
        }
        if (!problems.isEmpty()) return;
        // Checks every template once on its own, with placeholder parameters.
        checking = true;
        for (Template t : templates) {
            Proc check = new Proc();
            check.template = t;
            check.args = null;
            instantiate(check, t.name);
        }
        checking = false;
        if (!problems.isEmpty()) return;
        vars.subList(globalVars, vars.size()).clear();
        clocks.subList(globalClocks, clocks.size()).clear();
        init.subList(globalVars, init.size()).clear();
        lo.subList(globalVars, lo.size()).clear();
        hi.subList(globalVars, hi.size()).clear();
        system(nta);
    }

    private boolean checking;

    /**
     * Declarations: [const] [urgent] type [range] name [= value] {, name [= value]} ; where a
     * process's names get the prefix "P.".
     */
    void declare(String text, String path, Map<String, Sym> scope, String prefix) {
        Set<String> here = new HashSet<>();
        try {
            Expr.Parser p = new Expr.Parser(text, scope);
            while (!p.atEnd()) {
                int[] type = p.type();
                do {
                    int s = p.at();
                    String name = p.id();
                    if (!here.add(name))
                        throw new Expr.Error("duplicate name " + name, s, p.last());
                    Integer value = null;
                    if (p.accept("=")) value = p.constant(p.intExpr());
                    else if (type[0] == Sym.CONST) throw p.unexpected();
                    if (value != null && type[0] == Sym.VAR && (value < type[2] || value > type[3]))
                        throw new Expr.Error("initial value out of range", s, p.last());
                    Sym sym = symbol(prefix + name, type, value == null ? Math.max(0, type[2]) : value);
                    scope.put(name, sym);
                    if (!checking)
                        queryScope.put(prefix + name, sym);
                } while (p.accept(","));
                p.expect(";");
            }
        } catch (Expr.Error e) {
            error(path, text, e);
        }
    }

    private Sym symbol(String name, int[] type, int value) {
        List<String> list = type[0] == Sym.VAR ? vars : clocks;
        Sym s = new Sym(type[0], type[0] == Sym.CHAN ? urgentChans.size() : list.size() + (type[0] == Sym.CLOCK ? 1 : 0));
        s.value = value;
        if (type[0] == Sym.CHAN) {
            urgentChans.add(type[1] == 1);
        } else if (type[0] != Sym.CONST) {
            list.add(name);
            if (type[0] == Sym.VAR) {
                init.add(value);
                lo.add(type[2]);
                hi.add(type[3]);
            }
        }
        return s;
    }

    static int[] toArray(List<Integer> l) {
        return l.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Instantiations and the system line, from the instantiation and system texts. */
    void system(Element nta) {
        Map<String, Proc> declared = new LinkedHashMap<>();
        for (String what : new String[] { "instantiation", "system" }) {
            String text = text(nta, what, null), path = "/nta/" + what;
            try {
                Expr.Parser p = new Expr.Parser(text, globals);
                while (!p.atEnd()) {
                    int s = p.at();
                    String name = p.id();
                    if (name.equals("system") && what.equals("system")) {
                        do {
                            s = p.at();
                            String n = p.id();
                            Proc proc = declared.remove(n);
                            if (proc == null) {
                                Template t = find(n);
                                if (t == null || !t.params.isBlank())
                                    throw new Expr.Error("unknown process " + n, s, p.last());
                                proc = new Proc();
                                proc.template = t;
                                proc.source = text;
                                proc.sourcePath = path;
                                proc.at.add(new int[] { s, p.last() });
                            }
                            instantiate(proc, n);
                        } while (p.accept(","));
                        p.expect(";");
                        if (!p.atEnd()) throw p.unexpected();
                        return;
                    }
                    if (!p.accept("=")) p.expect(":=");
                    int ts = p.at();
                    Proc proc = new Proc();
                    proc.source = text;
                    proc.sourcePath = path;
                    proc.at.add(new int[] { s, p.last() });
                    proc.template = find(p.id());
                    if (proc.template == null || declared.containsKey(name) || find(name) != null)
                        throw new Expr.Error(proc.template == null ? "unknown template" : "duplicate name " + name,
                                proc.template == null ? ts : s, p.last());
                    p.expect("(");
                    while (!p.accept(")")) {
                        if (!proc.args.isEmpty()) p.expect(",");
                        int a = p.at();
                        p.expr();
                        proc.args.add(new String[] { null, text.substring(a, p.last()).replaceAll("\\s+", " ") });
                        proc.at.add(new int[] { a, p.last() });
                    }
                    p.expect(";");
                    declared.put(name, proc);
                }
            } catch (Expr.Error e) {
                error(path, text, e);
                return;
            }
        }
        problem("/nta/system", "", 0, 0, "no system line");
    }

    Template find(String name) {
        for (Template t : templates)
            if (t.name.equals(name)) return t;
        return null;
    }

    /**
     * Makes a process of a template: binds its parameters (by value to constants, by reference to
     * the global named by the argument), declares its local names and resolves its labels. With
     * args null the template is only checked, with placeholders for its parameters.
     */
    void instantiate(Proc proc, String name) {
        Template t = proc.template;
        List<String[]> args = proc.args;
        proc.name = name;
        Map<String, Sym> scope = new HashMap<>(globals);
        try {
            Expr.Parser p = new Expr.Parser(t.params, globals);
            int i = 0;
            while (!p.atEnd()) {
                if (i > 0) p.expect(",");
                int[] type = p.type();
                boolean ref = p.accept("&");
                int s = p.at();
                String param = p.id();
                if (args != null && i >= args.size()) {
                    problem(proc.sourcePath, proc.source, proc.at.get(0)[0], proc.at.get(0)[1], "missing argument for " + param);
                    return;
                }
                if (args == null) {
                    scope.put(param, ref ? new Sym(type[0], type[0] == Sym.CHAN ? 0 : 1) : new Sym(Sym.CONST, 0));
                    if (!ref && type[0] != Sym.CONST && type[0] != Sym.VAR)
                        throw new Expr.Error(param + " must be a reference", s, p.last());
                } else {
                    String arg = args.get(i)[1];
                    args.get(i)[0] = param;
                    try {
                        Expr.Parser ap = new Expr.Parser(arg, globals);
                        Expr e = ap.expr();
                        ap.end();
                        if (ref && (e.op != Expr.ID || e.sym.kind != (type[0] == Sym.CONST ? Sym.VAR : type[0])))
                            throw new Expr.Error("argument " + arg + " does not fit " + param, 0, arg.length());
                        Sym c = e.sym;
                        if (!ref) {
                            c = new Sym(Sym.CONST, 0);
                            c.value = ap.constant(e);
                            if (c.value < type[2] || c.value > type[3])
                                throw new Expr.Error("argument " + arg + " out of range", 0, arg.length());
                        }
                        scope.put(param, c);
                    } catch (Expr.Error e) {
                        problem(proc.sourcePath, proc.source, proc.at.get(i + 1)[0], proc.at.get(i + 1)[1], e.getMessage());
                        return;
                    }
                }
                i++;
            }
            if (args != null && i < args.size()) {
                problem(proc.sourcePath, proc.source, proc.at.get(i + 1)[0], proc.at.get(i + 1)[1], "too many arguments");
                return;
            }
        } catch (Expr.Error e) {
            error(t.path + "/parameter", t.params, e);
            return;
        }
        declare(t.decls, t.path + "/declaration", scope, name + ".");
        int n = t.locNames.size();
        proc.inv = new Expr[n];
        proc.urgent = new boolean[n];
        proc.committed = new boolean[n];
        for (int l = 0; l < n; l++) {
            proc.urgent[l] = t.urgent.get(l);
            proc.committed[l] = t.committed.get(l);
            if (!checking && !t.locNames.get(l).isEmpty()) {
                Sym loc = new Sym(Sym.LOC, l);
                loc.value = procs.size();
                queryScope.put(name + "." + t.locNames.get(l), loc);
            }
            proc.inv[l] = constraint(t.invariants.get(l), t.path + "/location[" + (l + 1) + "]/label[@kind=\"invariant\"]", scope);
        }
        for (int j = 0; j < t.edges.size(); j++) {
            String[] e = t.edges.get(j);
            String ep = t.path + "/transition[" + (j + 1) + "]/label[@kind=\"";
            Edge edge = new Edge();
            edge.src = Integer.parseInt(e[0]);
            edge.dst = Integer.parseInt(e[1]);
            edge.guard = constraint(e[2], ep + "guard\"]", scope);
            try {
                Expr.Parser p = new Expr.Parser(e[3], scope);
                if (!p.atEnd()) {
                    int s = p.at();
                    Sym c = scope.get(p.id());
                    if (c == null || c.kind != Sym.CHAN) throw new Expr.Error("channel expected", s, p.last());
                    edge.chan = c.index;
                    edge.send = p.accept("!");
                    if (!edge.send) p.expect("?");
                    p.end();
                }
            } catch (Expr.Error x) {
                error(ep + "synchronisation\"]", e[3], x);
            }
            try {
                Expr.Parser p = new Expr.Parser(e[4], scope);
                while (!p.atEnd()) {
                    if (!edge.assign.isEmpty()) p.expect(",");
                    Expr target = p.unary();
                    if (target.op != Expr.ID || (target.sym.kind != Sym.VAR && target.sym.kind != Sym.CLOCK))
                        throw new Expr.Error("variable or clock expected", target.start, target.end);
                    if (!p.accept("=")) p.expect(":=");
                    edge.assign.add(new Expr[] { target, p.intExpr() });
                }
            } catch (Expr.Error x) {
                error(ep + "assignment\"]", e[4], x);
            }
            if (!e[5].isBlank())
                problem(ep + "select\"]", e[5], 0, e[5].length(), "select is not supported");
            proc.edges.add(edge);
        }
        if (args != null) procs.add(proc);
    }

    /** A guard or invariant; an empty text is true. */
    Expr constraint(String text, String path, Map<String, Sym> scope) {
        try {
            Expr.Parser p = new Expr.Parser(text, scope);
            if (p.atEnd()) return null;
            Expr e = p.expr();
            p.end();
            Expr.Parser.checkConstraint(e, false);
            if (!checking) max = Math.max(max, maxConstant(e));
            return e;
        } catch (Expr.Error e) {
            error(path, text, e);
            return null;
        }
    }

    /** The largest bound of the clock constraints in e, 0 when there are none. */
    int maxConstant(Expr e) {
        if (e == null) return 0;
        int m = Math.max(maxConstant(e.a), maxConstant(e.b));
        if (e.isComparison() && e.hasClock())
            m = Math.max(m, (e.a.hasClock() ? e.b : e.a).maxAbs(toArray(lo), toArray(hi)));
        return m;
    }
}
