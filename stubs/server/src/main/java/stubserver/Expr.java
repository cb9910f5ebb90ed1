// Stand-in for the TALVITEC verification server (stubs/server); not the real server.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the TALVITEC stand-in verification server (not the real server). The label language:
 * a tokenizer, a parser for expressions, declarations, parameters, instantiations, system lines
 * and queries, and an evaluator over integer values. Every node keeps its offsets in the text it
 * was read from, so that errors can be reported at their position.
 */
class Expr {
    static final int NUM = 0, ID = 1, NEG = 2, NOT = 3, AND = 4, OR = 5, IMPLY = 6, ADD = 7,
            SUB = 8, MUL = 9, DIV = 10, MOD = 11, LT = 12, LE = 13, GT = 14, GE = 15, EQ = 16,
            NE = 17, DEADLOCK = 18;
    static final List<String> OPS = List.of("", "", "-", "!", "&&", "||", "imply", "+", "-", "*", "/", "%",
            "<", "<=", ">", ">=", "==", "!=", "deadlock");

    final int op;
    final Expr a, b;
    final int start, end;
    int value;
    String name;
    Sym sym;

    Expr(int op, Expr a, Expr b, int start, int end) {
        this.op = op;
        this.a = a;
        this.b = b;
        this.start = start;
        this.end = end;
    }

    /** A declared name: a variable, clock, constant, channel or (in queries) a location. */
    static class Sym {
        static final int VAR = 0, CLOCK = 1, CONST = 2, CHAN = 3, LOC = 4;
        final int kind, index;
        int value;

        Sym(int kind, int index) {
            this.kind = kind;
            this.index = index;
        }
    }

    /** A syntax or type error at offsets start..end (end exclusive) of the text. */
    static class Error extends Exception {
        final int start, end;

        Error(String message, int start, int end) {
            super(message);
            this.start = start;
            this.end = Math.max(end, start);
        }
    }

    /** Evaluates over location indices and values; booleans are 0 and 1. */
    int eval(int[] loc, int[] val) {
        switch (op) {
        case NUM: return value;
        case ID:
            switch (sym.kind) {
            case Sym.CONST: return sym.value;
            case Sym.VAR: return val[sym.index];
            case Sym.LOC: return loc[sym.value] == sym.index ? 1 : 0;
            default: return 0;
            }
        case NEG: return -a.eval(loc, val);
        case NOT: return a.eval(loc, val) == 0 ? 1 : 0;
        case AND: return a.eval(loc, val) != 0 && b.eval(loc, val) != 0 ? 1 : 0;
        case OR: return a.eval(loc, val) != 0 || b.eval(loc, val) != 0 ? 1 : 0;
        case IMPLY: return a.eval(loc, val) == 0 || b.eval(loc, val) != 0 ? 1 : 0;
        default:
        }
        int x = a.eval(loc, val), y = b.eval(loc, val);
        switch (op) {
        case ADD: return x + y;
        case SUB: return x - y;
        case MUL: return x * y;
        case DIV: return y == 0 ? 0 : x / y;
        case MOD: return y == 0 ? 0 : x % y;
        case LT: return x < y ? 1 : 0;
        case LE: return x <= y ? 1 : 0;
        case GT: return x > y ? 1 : 0;
        case GE: return x >= y ? 1 : 0;
        case EQ: return x == y ? 1 : 0;
        default: return x != y ? 1 : 0;
        }
    }

    boolean has(int kind) {
        return op == ID ? sym.kind == kind : (a != null && a.has(kind)) || (b != null && b.has(kind));
    }

    boolean hasClock() {
        return has(Sym.CLOCK);
    }

    /** A clock or a difference of two clocks as {i, j} (x_i - x_j; index 0 is the zero clock). */
    int[] clockTerm() {
        if (op == ID && sym.kind == Sym.CLOCK)
            return new int[] { sym.index, 0 };
        if (op == SUB && a.op == ID && b.op == ID && a.sym.kind == Sym.CLOCK && b.sym.kind == Sym.CLOCK)
            return new int[] { a.sym.index, b.sym.index };
        return null;
    }

    boolean isComparison() {
        return op >= LT && op <= NE;
    }

    /** Largest absolute value the expression can take, for the extrapolation constant. */
    int maxAbs(int[] lo, int[] hi) {
        switch (op) {
        case NUM: return Math.abs(value);
        case ID:
            if (sym.kind == Sym.CONST) return Math.abs(sym.value);
            if (sym.kind == Sym.VAR) return Math.max(Math.abs(lo[sym.index]), Math.abs(hi[sym.index]));
            return 1;
        case NEG: return a.maxAbs(lo, hi);
        case MUL: return a.maxAbs(lo, hi) * b.maxAbs(lo, hi);
        case DIV: case MOD: return a.maxAbs(lo, hi);
        default: return (a == null ? 1 : a.maxAbs(lo, hi)) + (b == null ? 0 : b.maxAbs(lo, hi));
        }
    }

    /**
     * Tokens and a recursive descent parser over one text. Names are looked up in the scope as
     * they are read.
     */
    static class Parser {
        final String text;
        final List<int[]> tokens = new ArrayList<>(); // {start, end}
        final Map<String, Sym> scope;
        int pos;

        Parser(String text, Map<String, Sym> scope) throws Error {
            this.text = text == null ? "" : text;
            this.scope = scope;
            String s = this.text;
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                int j = i + 1;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                } else if (s.startsWith("//", i)) {
                    while (j < s.length() && s.charAt(j) != '\n') j++;
                    i = j;
                    continue;
                } else if (s.startsWith("/*", i)) {
                    j = s.indexOf("*/", i + 2);
                    if (j < 0) throw new Error("unterminated comment", i, s.length());
                    i = j + 2;
                    continue;
                } else if (isId(s.substring(i, j))) {
                    while (j < s.length() && (isId(s.substring(j, j + 1)) || Character.isDigit(s.charAt(j)))) j++;
                } else if (Character.isDigit(c)) {
                    while (j < s.length() && Character.isDigit(s.charAt(j))) j++;
                } else if (s.startsWith("-->", i)) {
                    j = i + 3;
                } else if (s.startsWith("[]", i) || s.startsWith("<>", i) || s.startsWith(":=", i)
                        || (j < s.length() && "<>=!&|".indexOf(c) >= 0 && s.charAt(j) == (c == '&' || c == '|' ? c : '='))) {
                    j = i + 2;
                } else if ("()[],;!?.+-*/%<>=:&".indexOf(c) < 0) {
                    throw new Error("unexpected character '" + c + "'", i, i + 1);
                }
                tokens.add(new int[] { i, j });
                i = j;
            }
        }

        String peek(int k) {
            return pos + k < tokens.size() ? text.substring(tokens.get(pos + k)[0], tokens.get(pos + k)[1]) : "";
        }

        String peek() {
            return peek(0);
        }

        int at() {
            return pos < tokens.size() ? tokens.get(pos)[0] : text.length();
        }

        int last() {
            return pos > 0 ? tokens.get(pos - 1)[1] : 0;
        }

        boolean atEnd() {
            return pos >= tokens.size();
        }

        boolean accept(String t) {
            if (atEnd() || !peek().equals(t)) return false;
            pos++;
            return true;
        }

        void expect(String t) throws Error {
            if (!accept(t)) throw unexpected();
        }

        Error unexpected() {
            return atEnd() ? new Error("syntax error: unexpected end", text.length(), text.length())
                    : new Error("syntax error: unexpected " + peek(), at(), tokens.get(pos)[1]);
        }

        static boolean isId(String t) {
            char c = t.isEmpty() ? ' ' : Character.toLowerCase(t.charAt(0));
            return (c >= 'a' && c <= 'z') || c == '_';
        }

        String id() throws Error {
            if (atEnd() || !isId(peek())) throw unexpected();
            pos++;
            return peek(-1);
        }

        void end() throws Error {
            if (!atEnd()) throw unexpected();
        }

        Expr bin(int op, Expr a, Expr b) {
            return new Expr(op, a, b, a.start, b.end);
        }

        /** A whole expression; 'not' and 'imply' bind loosest. */
        Expr expr() throws Error {
            Expr e = or();
            while (accept("imply")) e = bin(IMPLY, e, or());
            return e;
        }

        Expr or() throws Error {
            Expr e = and();
            while (accept("||") || accept("or")) e = bin(OR, e, and());
            return e;
        }

        Expr and() throws Error {
            Expr e = not();
            while (accept("&&") || accept("and")) e = bin(AND, e, not());
            return e;
        }

        Expr not() throws Error {
            int s = at();
            if (accept("not")) {
                Expr a = not();
                return new Expr(NOT, a, null, s, a.end);
            }
            return binary(0);
        }

        static final List<List<String>> LEVELS = List.of(List.of("==", "!="), List.of("<", "<=", ">", ">="),
                List.of("+", "-"), List.of("*", "/", "%"));

        /** Levels of left-associative binary operators: equality, comparison, additive, multiplicative. */
        Expr binary(int level) throws Error {
            if (level == LEVELS.size()) return unary();
            Expr e = binary(level + 1);
            while (LEVELS.get(level).contains(peek())) {
                int op = OPS.lastIndexOf(peek());
                pos++;
                e = bin(op, e, binary(level + 1));
            }
            return e;
        }

        Expr unary() throws Error {
            int s = at();
            if (accept("-")) {
                Expr a = unary();
                return new Expr(NEG, a, null, s, a.end);
            }
            if (accept("!")) {
                Expr a = unary();
                return new Expr(NOT, a, null, s, a.end);
            }
            if (accept("+")) return unary();
            if (accept("(")) {
                Expr e = expr();
                expect(")");
                return e;
            }
            if (!atEnd() && Character.isDigit(peek().charAt(0))) {
                Expr e = new Expr(NUM, null, null, s, tokens.get(pos)[1]);
                try {
                    e.value = Integer.parseInt(peek());
                } catch (NumberFormatException x) {
                    throw new Error("number too large", s, e.end);
                }
                pos++;
                return e;
            }
            String n = id();
            if (n.equals("true") || n.equals("false")) {
                Expr e = new Expr(NUM, null, null, s, last());
                e.value = n.equals("true") ? 1 : 0;
                return e;
            }
            if (n.equals("deadlock") && !scope.containsKey(n))
                return new Expr(DEADLOCK, null, null, s, last());
            if (peek().equals(".") && isId(peek(1))) {
                pos++;
                n = n + "." + id();
            }
            Expr e = new Expr(ID, null, null, s, last());
            e.name = n;
            e.sym = scope.get(n);
            if (e.sym == null) throw new Error("unknown name " + n, s, e.end);
            return e;
        }

        /** An expression that must not hold clocks, channels or locations. */
        Expr intExpr() throws Error {
            Expr e = expr();
            checkInt(e);
            return e;
        }

        static void checkInt(Expr e) throws Error {
            if (e.op == DEADLOCK || (e.op == ID && e.sym.kind != Sym.VAR && e.sym.kind != Sym.CONST))
                throw new Error(e.op == DEADLOCK ? "deadlock is only allowed in queries"
                        : e.name + " cannot be used here", e.start, e.end);
            if (e.a != null) checkInt(e.a);
            if (e.b != null) checkInt(e.b);
        }

        /**
         * Guards and invariants: a conjunction of integer conditions and clock constraints of the
         * form x op e, e op x or x - y op e. Queries allow clock constraints anywhere.
         */
        static void checkConstraint(Expr e, boolean query) throws Error {
            if (e.op == AND || (query && (e.op == OR || e.op == IMPLY || e.op == NOT))) {
                checkConstraint(e.a, query);
                if (e.b != null) checkConstraint(e.b, query);
            } else if (e.hasClock() && e.isComparison()) {
                Expr c = e.a.clockTerm() != null ? e.a : e.b;
                Expr bound = c == e.a ? e.b : e.a;
                if (c.clockTerm() == null || e.op == NE)
                    throw new Error("unsupported clock constraint", e.start, e.end);
                checkInt(bound);
            } else if (!query || (e.op != DEADLOCK && !(e.op == ID && e.sym.kind == Sym.LOC))) {
                checkInt(e);
            }
        }

        /** An optional ranged type with its name: [const] [urgent] type [range]. */
        int[] type() throws Error {
            boolean isConst = accept("const");
            boolean urgent = accept("urgent");
            int s = at();
            String t = id();
            int kind = t.equals("int") || t.equals("bool") ? (isConst ? Sym.CONST : Sym.VAR)
                    : t.equals("clock") ? Sym.CLOCK : t.equals("chan") ? Sym.CHAN : -1;
            if (kind < 0 || (urgent && kind != Sym.CHAN) || (isConst && kind != Sym.CONST))
                throw new Error("unsupported type " + text.substring(s, last()), s, last());
            int lo = t.equals("bool") ? 0 : -32768, hi = t.equals("bool") ? 1 : 32767;
            if (t.equals("int") && accept("[")) {
                lo = constant(intExpr());
                expect(",");
                hi = constant(intExpr());
                expect("]");
            }
            return new int[] { kind, urgent ? 1 : 0, lo, hi };
        }

        int constant(Expr e) throws Error {
            if (e.has(Sym.VAR)) throw new Error("constant expected", e.start, e.end);
            return e.eval(null, null);
        }
    }

    /** Offsets as "fline fcol lline lcol", 1-based, the last column inclusive. */
    static String position(String text, int start, int end) {
        return lineCol(text, start) + " " + lineCol(text, Math.max(start, end - 1));
    }

    private static String lineCol(String text, int offset) {
        int line = 1, col = 1;
        for (int i = 0; i < offset && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
                col = 1;
            } else {
                col++;
            }
        }
        return line + " " + col;
    }
}
