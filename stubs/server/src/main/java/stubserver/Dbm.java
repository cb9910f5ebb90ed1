// Stand-in for the TALVITEC verification server (stubs/server); not the real server.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the TALVITEC stand-in verification server (not the real server). A clock zone as a
 * difference bound matrix: entry (i, j) bounds x_i - x_j, index 0 is the zero clock. A bound is
 * stored as (c << 1) | 1 for "<= c" and c << 1 for "< c", so a smaller number is a tighter bound.
 */
class Dbm {
    static final int INF = Integer.MAX_VALUE, LE0 = 1;

    final int n;
    final int[] d;

    /** Every clock equal to zero. */
    Dbm(int clocks) {
        n = clocks + 1;
        d = new int[n * n];
        Arrays.fill(d, LE0);
    }

    Dbm(Dbm o) {
        n = o.n;
        d = o.d.clone();
    }

    static int bound(int c, boolean strict) {
        return (c << 1) | (strict ? 0 : 1);
    }

    static int add(int a, int b) {
        return a == INF || b == INF ? INF : ((a & ~1) + (b & ~1)) | (a & b & 1);
    }

    int get(int i, int j) {
        return d[i * n + j];
    }

    boolean isEmpty() {
        return d[0] < LE0;
    }

    /** Closes the matrix (shortest paths); an empty zone gets a negative d[0][0]. */
    Dbm close() {
        for (int k = 0; k < n; k++)
            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++) {
                    int v = add(d[i * n + k], d[k * n + j]);
                    if (v < d[i * n + j]) d[i * n + j] = v;
                }
        for (int i = 0; i < n; i++)
            if (d[i * n + i] < LE0) d[0] = d[i * n + i];
        return this;
    }

    /** Adds x_i - x_j bounded by b; false when the zone becomes empty. */
    boolean constrain(int i, int j, int b) {
        if (b < d[i * n + j]) {
            d[i * n + j] = b;
            close();
        }
        return !isEmpty();
    }

    /** Lets time pass: no upper bounds. */
    Dbm up() {
        for (int i = 1; i < n; i++)
            d[i * n] = INF;
        return this;
    }

    /** The valuations from which some delay reaches the zone: no lower bounds. */
    Dbm down() {
        for (int i = 1; i < n; i++) {
            d[i] = LE0;
            for (int j = 1; j < n; j++)
                if (d[j * n + i] < d[i]) d[i] = d[j * n + i];
        }
        return close();
    }

    void reset(int x, int v) {
        for (int j = 0; j < n; j++) {
            d[x * n + j] = add(bound(v, false), d[j]);
            d[j * n + x] = add(d[j * n], bound(-v, false));
        }
        d[x * n + x] = LE0;
    }

    /** Forgets bounds beyond the largest constant m, which keeps the zone graph finite. */
    Dbm extrapolate(int m) {
        for (int i = 0; i < d.length; i++)
            if (i % (n + 1) != 0 && d[i] != INF) {
                if (d[i] > bound(m, false)) d[i] = INF;
                else if (d[i] < bound(-m, true)) d[i] = bound(-m, true);
            }
        return close();
    }

    /** True when no clock has an upper bound, so time can pass for ever. */
    boolean unbounded() {
        for (int i = 1; i < n; i++)
            if (d[i * n] != INF) return false;
        return true;
    }

    Dbm intersect(Dbm o) {
        for (int i = 0; i < d.length; i++)
            d[i] = Math.min(d[i], o.d[i]);
        return close();
    }

    /** This zone minus another, as disjoint zones. */
    List<Dbm> subtract(Dbm o) {
        List<Dbm> result = new ArrayList<>();
        Dbm rest = new Dbm(this);
        for (int i = 0; i < n && !rest.isEmpty(); i++)
            for (int j = 0; j < n && !rest.isEmpty(); j++) {
                int b = o.get(i, j);
                if (i == j || b >= rest.get(i, j)) continue;
                Dbm part = new Dbm(rest);
                // not (x_i - x_j <= c) is x_j - x_i < -c, and not (x_i - x_j < c) is x_j - x_i <= -c
                if (part.constrain(j, i, bound(-(b >> 1), (b & 1) == 1))) result.add(part);
                rest.constrain(i, j, b);
            }
        return result;
    }

    public boolean equals(Object o) {
        return o instanceof Dbm && Arrays.equals(d, ((Dbm) o).d);
    }

    public int hashCode() {
        return Arrays.hashCode(d);
    }

    /** The wire form: a line "i j c s" per finite entry (s = 1 for strict), then ".". */
    String format() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                if (i != j && get(i, j) != INF)
                    s.append(i).append(' ').append(j).append(' ').append(get(i, j) >> 1).append(' ')
                            .append((get(i, j) & 1) == 0 ? 1 : 0).append('\n');
        return s.append(".\n").toString();
    }
}
