// Stand-in for the TALVITEC verification server (stubs/server); not the real server.
package stubserver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.Expr.Sym;

/**
 * Part of the TALVITEC stand-in verification server (not the real server). Symbolic states
 * (locations, values, zone), their successors in the zone graph, and the five kinds of query,
 * answered by exploring that graph.
 */
class Checker {
    /** A symbolic state; trans and parent give the way it was reached. */
    static class State {
        final int[] loc, val;
        final Dbm zone;
        int[] trans = {};
        State parent;
        /** In a search restricted to a formula: the zone before the restriction. */
        Dbm whole;

        State(int[] loc, int[] val, Dbm zone) {
            this.loc = loc;
            this.val = val;
            this.zone = zone;
        }

        /** This state, reached the same way, with zone z restricted from the zone whole. */
        State within(Dbm z, Dbm whole) {
            State s = new State(loc, val, z);
            s.trans = trans;
            s.parent = parent;
            s.whole = whole;
            return s;
        }

        public boolean equals(Object o) {
            State s = (State) o;
            return Arrays.equals(loc, s.loc) && Arrays.equals(val, s.val) && zone.equals(s.zone);
        }

        public int hashCode() {
            return Arrays.hashCode(loc) * 31 + Arrays.hashCode(val) * 17 + zone.hashCode();
        }
    }

    final Model model;
    final int[] lo, hi;
    int max;

    Checker(Model model) {
        this.model = model;
        lo = Model.toArray(model.lo);
        hi = Model.toArray(model.hi);
        max = model.max;
    }

    /** Restricts z to the valuations where e holds (or fails, when neg), as disjoint zones. */
    List<Dbm> restrict(Expr e, State s, Dbm z, boolean neg) {
        List<Dbm> result = new ArrayList<>();
        if (e == null) {
            if (!neg) result.add(z);
        } else if (e.op == Expr.NOT) {
            return restrict(e.a, s, z, !neg);
        } else if (e.op == Expr.AND || e.op == Expr.OR || e.op == Expr.IMPLY) {
            boolean negA = e.op == Expr.IMPLY ? !neg : neg; // a imply b is (not a) or b
            if ((e.op == Expr.AND) != neg) { // both parts must hold
                for (Dbm part : restrict(e.a, s, z, negA))
                    result.addAll(restrict(e.b, s, part, neg));
            } else {
                result.addAll(restrict(e.a, s, z, negA));
                // The second part only where the first did not hold, so the zones stay disjoint.
                for (Dbm rest : restrict(e.a, s, z, !negA))
                    result.addAll(restrict(e.b, s, rest, neg));
            }
        } else if (e.op == Expr.DEADLOCK) {
            List<Dbm> enabled = new ArrayList<>();
            for (int[] t : candidates(s)) {
                Dbm g = guardZone(s, new Dbm(z), t);
                if (g != null && successor(s, t) != null)
                    enabled.add(urgent(s) ? g : g.down().intersect(z));
            }
            if (neg) return enabled;
            result.add(z);
            for (Dbm g : enabled) {
                List<Dbm> next = new ArrayList<>();
                for (Dbm r : result) next.addAll(r.subtract(g));
                result = next;
            }
        } else if (e.isComparison() && e.hasClock()) {
            boolean left = e.a.clockTerm() != null;
            int[] c = (left ? e.a : e.b).clockTerm();
            int k = (left ? e.b : e.a).eval(s.loc, s.val);
            int op = left ? e.op : e.op == Expr.LT ? Expr.GT : e.op == Expr.LE ? Expr.GE
                    : e.op == Expr.GT ? Expr.LT : e.op == Expr.GE ? Expr.LE : e.op;
            if (neg && op == Expr.EQ) {
                result.addAll(clock(z, c, Expr.LT, k));
                result.addAll(clock(z, c, Expr.GT, k));
            } else {
                if (neg) op = op == Expr.LT ? Expr.GE : op == Expr.LE ? Expr.GT : op == Expr.GT ? Expr.LE : Expr.LT;
                result.addAll(clock(z, c, op, k));
            }
        } else if ((e.eval(s.loc, s.val) != 0) != neg) {
            result.add(z);
        }
        return result;
    }

    /** z with x_i - x_j op k, as zero or one zone. */
    private List<Dbm> clock(Dbm z, int[] c, int op, int k) {
        Dbm r = new Dbm(z);
        boolean ok = true;
        if (op == Expr.LT || op == Expr.LE || op == Expr.EQ) ok = r.constrain(c[0], c[1], Dbm.bound(k, op == Expr.LT));
        if (op == Expr.GT || op == Expr.GE || op == Expr.EQ) ok &= r.constrain(c[1], c[0], Dbm.bound(-k, op == Expr.GT));
        return ok ? List.of(r) : List.of();
    }

    Dbm constrain(Expr e, State s, Dbm z) {
        List<Dbm> r = restrict(e, s, z, false);
        return r.isEmpty() ? null : r.get(0);
    }

    /** Edge combinations from the locations of s: {process, edge} or {sender, edge, receiver, edge}. */
    List<int[]> candidates(State s) {
        List<int[]> result = new ArrayList<>();
        boolean committed = false;
        for (int p = 0; p < s.loc.length; p++)
            committed |= model.procs.get(p).committed[s.loc[p]];
        for (int p = 0; p < s.loc.length; p++) {
            List<Model.Edge> edges = model.procs.get(p).edges;
            for (int e = 0; e < edges.size(); e++) {
                Model.Edge a = edges.get(e);
                if (a.src != s.loc[p] || (a.chan >= 0 && !a.send)) continue;
                if (a.chan < 0) {
                    result.add(new int[] { p, e });
                    continue;
                }
                for (int q = 0; q < s.loc.length; q++) {
                    List<Model.Edge> others = model.procs.get(q).edges;
                    for (int f = 0; q != p && f < others.size(); f++) {
                        Model.Edge b = others.get(f);
                        if (b.src == s.loc[q] && b.chan == a.chan && !b.send) result.add(new int[] { p, e, q, f });
                    }
                }
            }
        }
        if (committed)
            result.removeIf(t -> !model.procs.get(t[0]).committed[s.loc[t[0]]]
                    && (t.length == 2 || !model.procs.get(t[2]).committed[s.loc[t[2]]]));
        return result;
    }

    private Model.Edge edge(int[] t, int k) {
        return model.procs.get(t[k]).edges.get(t[k + 1]);
    }

    /** z where the guards of t hold, or null; z itself may be returned. */
    Dbm guardZone(State s, Dbm z, int[] t) {
        for (int k = 0; k < t.length && z != null; k += 2)
            z = constrain(edge(t, k).guard, s, z);
        return z;
    }

    /** No delay in committed or urgent locations, nor while an urgent channel can synchronise. */
    boolean urgent(State s) {
        for (int p = 0; p < s.loc.length; p++)
            if (model.procs.get(p).urgent[s.loc[p]] || model.procs.get(p).committed[s.loc[p]]) return true;
        for (int[] t : candidates(s))
            if (t.length == 4 && model.urgentChans.get(edge(t, 0).chan) && guardZone(s, s.zone, t) != null) return true;
        return false;
    }

    Dbm invariants(State s, Dbm z) {
        for (int p = 0; p < s.loc.length && z != null; p++)
            z = constrain(model.procs.get(p).inv[s.loc[p]], s, z);
        return z;
    }

    /** The zone of s after any delay the invariants allow; none when s is urgent. */
    Dbm delay(State s) {
        return urgent(s) ? s.zone : invariants(s, new Dbm(s.zone).up());
    }

    /** Invariants, then delay, then extrapolation. */
    State settle(int[] loc, int[] val, Dbm z) {
        z = invariants(new State(loc, val, z), z);
        z = z == null ? null : delay(new State(loc, val, z));
        return z == null ? null : new State(loc, val, z.extrapolate(max));
    }

    State initial() {
        int[] loc = new int[model.procs.size()];
        for (int p = 0; p < loc.length; p++)
            loc[p] = model.procs.get(p).template.init;
        return settle(loc, Model.toArray(model.init), new Dbm(model.clocks.size()));
    }

    /** The state after taking t from s (sender's updates first), or null when t cannot be taken. */
    State successor(State s, int[] t) {
        Dbm z = guardZone(s, new Dbm(s.zone), t);
        if (z == null) return null;
        int[] loc = s.loc.clone(), val = s.val.clone();
        for (int k = 0; k < t.length; k += 2) {
            Model.Edge e = edge(t, k);
            loc[t[k]] = e.dst;
            for (Expr[] a : e.assign) {
                int v = a[1].eval(s.loc, val);
                if (a[0].sym.kind == Sym.CLOCK) {
                    if (v < 0) return null;
                    z.reset(a[0].sym.index, v);
                } else if (v < lo[a[0].sym.index] || v > hi[a[0].sym.index]) {
                    return null;
                } else {
                    val[a[0].sym.index] = v;
                }
            }
        }
        State next = settle(loc, val, z);
        if (next != null) {
            next.trans = t;
            next.parent = s;
        }
        return next;
    }

    List<State> successors(State s) {
        List<State> result = new ArrayList<>();
        for (int[] t : candidates(s)) {
            State n = successor(s, t);
            if (n != null) result.add(n);
        }
        return result;
    }

    /** The answer of a query and the trace behind it: tail (from the initial state) and cycle. */
    static class Result {
        boolean holds;
        List<State> tail = new ArrayList<>(), cycle = new ArrayList<>();
    }

    /** Breadth-first search for a reachable state where e (or its negation) can hold. */
    State reach(Expr e, boolean neg) {
        State init = initial();
        if (init == null) return null;
        Set<State> passed = new HashSet<>();
        ArrayDeque<State> waiting = new ArrayDeque<>(List.of(init));
        while (!waiting.isEmpty()) {
            State s = waiting.poll();
            if (!passed.add(s)) continue;
            if (!restrict(e, s, s.zone, neg).isEmpty()) return s;
            waiting.addAll(successors(s));
        }
        return null;
    }

    /**
     * Depth-first search from s (its zone restricted to e) for a path on which e always holds and
     * that runs for ever (a cycle, or time passing without end) or ends where nothing can follow.
     * The path goes into r, its cycle closing on the tail's last state.
     */
    boolean always(Expr e, State s, Result r) {
        Map<State, Integer> onStack = new HashMap<>();
        Set<State> passed = new HashSet<>();
        List<State> stack = new ArrayList<>();
        List<Iterator<State>> next = new ArrayList<>();
        for (Dbm z : restrict(e, s, delay(s), false)) {
            if (new Dbm(z).intersect(s.zone).isEmpty()) continue;
            stack.add(s.within(z, s.whole != null ? s.whole : s.zone));
            next.add(null);
            while (!stack.isEmpty()) {
                int top = stack.size() - 1;
                State n = stack.get(top);
                if (next.get(top) == null) {
                    if (!passed.add(n)) {
                        stack.remove(top);
                        next.remove(top);
                        continue;
                    }
                    onStack.put(n, top);
                    List<State> succ = successors(n);
                    boolean stuck = false; // part of the zone lies where the whole state is deadlocked
                    for (Dbm d : restrict(new Expr(Expr.DEADLOCK, null, null, 0, 0), n.within(n.whole, null), n.whole, false))
                        stuck |= !new Dbm(d).intersect(n.zone).isEmpty();
                    if ((!urgent(n) && n.zone.unbounded()) || stuck) {
                        path(n, r.tail);
                        return true;
                    }
                    List<State> restricted = new ArrayList<>();
                    for (State m : succ)
                        for (Dbm mz : restrict(e, m, m.zone, false)) {
                            State x = m.within(mz, m.zone);
                            Integer at = onStack.get(x);
                            if (at != null) {
                                path(stack.get(at), r.tail);
                                for (int i = at + 1; i < stack.size(); i++) r.cycle.add(stack.get(i));
                                r.cycle.add(x);
                                return true;
                            }
                            restricted.add(x);
                        }
                    next.set(top, restricted.iterator());
                } else if (next.get(top).hasNext()) {
                    stack.add(next.get(top).next());
                    next.add(null);
                } else {
                    onStack.remove(n);
                    stack.remove(top);
                    next.remove(top);
                }
            }
        }
        return false;
    }

    /** The states from the initial one to s. */
    static void path(State s, List<State> into) {
        List<State> p = new ArrayList<>();
        for (; s != null; s = s.parent) p.add(0, s);
        into.addAll(p);
    }

    /** Answers "E<> p", "A[] p", "E[] p", "A<> p" or "p --> q". */
    Result check(String kind, Expr p, Expr q) {
        Result r = new Result();
        State init = initial();
        if (kind.equals("-->")) {
            r.holds = true;
            Expr notQ = new Expr(Expr.NOT, q, null, 0, 0);
            Set<State> passed = new HashSet<>();
            ArrayDeque<State> waiting = new ArrayDeque<>();
            if (init != null) waiting.add(init);
            while (!waiting.isEmpty() && r.holds) {
                State s = waiting.poll();
                if (!passed.add(s)) continue;
                for (Dbm z : restrict(p, s, s.zone, false))
                    if (always(notQ, s.within(z, s.zone), r)) {
                        r.holds = false;
                        break;
                    }
                waiting.addAll(successors(s));
            }
        } else if (kind.equals("E[]") || kind.equals("A<>")) {
            boolean exists = kind.startsWith("E");
            r.holds = init != null && always(exists ? p : new Expr(Expr.NOT, p, null, 0, 0), init, r) == exists;
        } else {
            boolean exists = kind.startsWith("E");
            State s = reach(p, !exists);
            r.holds = (s != null) == exists;
            path(s, r.tail);
        }
        return r;
    }
}
