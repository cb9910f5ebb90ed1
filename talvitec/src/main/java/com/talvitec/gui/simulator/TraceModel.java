package com.talvitec.gui.simulator;

import com.talvitec.engine.Parser;
import com.talvitec.engine.ProtocolException;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.SystemTransition;
import com.talvitec.model.system.Transition;
import com.talvitec.model.system.TalvitecSystem;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.AbstractListModel;

// List rows alternate: even indices are states, odd indices are the transitions between them.
public class TraceModel extends AbstractListModel {
    /**
     * Entry k's target is state row 2k, and entry k+1 is edge row 2k+1. Entry 0 carries only the
     * initial state, so k entries make 2k-1 rows.
     */
    private Vector transitions;
    /**
     * Rows at or after this index belong to the cycle of a lasso trace (isInCycle). Without a
     * cycle it is 0 or lies past the last row.
     */
    private int cycleStart;
    /**
     * Shows a trace read from a file the way a trace from the verifier is shown.
     */
    private Simulator simulator;

    public TraceModel(final Simulator simulator) {
        this.transitions = new Vector();
        this.cycleStart = 0;
        this.simulator = simulator;
    }

    public final void clear(final SystemState systemState) {
        final int size = this.getSize();
        if (size > 0) {
            this.fireIntervalRemoved(this, 0, size - 1);
        }
        this.transitions = new Vector();
        this.cycleStart = 0;
        if (systemState != null) {
            // The initial state is wrapped in a Transition without edges so that it occupies entry
            // 0.
            this.transitions.add(new Transition(null, null, systemState));
            this.fireIntervalAdded(this, 0, 0);
        }
    }

    public final void insert(final int n, final SystemTransition transition, final SystemState state) {
        // n is the selected row: a transition row counts as the state before it, and -1 (no
        // selection) as the last state. Everything after that state is discarded before the new
        // step is added.
        // E.g. with 5 entries (rows 0-8) and n = 4 or 5, entries 3 and 4 are dropped and the new
        // transition becomes entry 3.
        final int entry = (n < 0 ? this.getSize() - 1 : n) / 2;
        final int size = this.transitions.size();
        if (entry + 1 < size) {
            for (int i = size - 1; i > entry; --i) {
                this.transitions.remove(i);
            }
            this.fireIntervalRemoved(this, entry * 2 + 1, size * 2 - 2);
        }
        this.transitions.add(new Transition(null, transition.getEdges(), state));
        // This equals getSize(), so after an insert no row is in a cycle.
        this.cycleStart = 2 * this.transitions.size() - 1;
        this.fireIntervalAdded(this, entry * 2 + 1, 2 * this.transitions.size() - 2);
    }

    /**
     * Replaces the trace by a lasso: the tail from the initial state, then the cycle, whose last
     * state is the tail's last state. Both hold transitions with the states they lead to.
     */
    public final void setTrace(final Vector tail, final Vector cycle) {
        final Vector transitions = new Vector(tail);
        transitions.addAll(cycle);
        this.setTransitions(transitions, cycle.size());
    }

    public final void setTransitions(final Vector transitions, final int n) {
        final int size = this.transitions.size();
        final int newSize = transitions.size();
        // The caller's vector is kept, not copied, so later changes to it show up in the model.
        this.transitions = transitions;
        // The last n entries are the cycle. E.g. with 5 entries and n = 2, cycleStart is 5, so
        // rows 5 to 8 are in the cycle.
        this.cycleStart = 2 * (this.transitions.size() - n) - 1;
        this.fireIntervalRemoved(this, 0, size * 2 - 1);
        this.fireIntervalAdded(this, 0, newSize * 2 - 1);
    }

    public final int getCycleStart() {
        return this.cycleStart;
    }

    public static boolean isState(final int n) {
        return (n & 0x1) == 0x0;
    }

    public static boolean isTransition(final int n) {
        return (n & 0x1) == 0x1;
    }

    public final boolean isInCycle(final int n) {
        return this.hasCycle() && n >= this.cycleStart;
    }

    public final boolean hasCycle() {
        return this.cycleStart > 0 && this.cycleStart < this.getSize();
    }

    /**
     * Appends one more pass of the cycle, so that Next can go on past the end. The new pass
     * becomes the cycle, and the pass before it now counts as tail.
     */
    public final void unfold() {
        if (this.hasCycle()) {
            final int size = this.getSize();
            final int end = this.transitions.size();
            for (int i = (this.cycleStart + 1) / 2; i < end; i++) {
                this.transitions.add(this.transitions.get(i));
            }
            this.cycleStart = size;
            this.fireIntervalAdded(this, size, this.getSize() - 1);
        }
    }

    public final boolean isLast(final int n) {
        return n == this.getSize() - 1;
    }

    public final int getLast() {
        return this.getSize() - 1;
    }

    /**
     * k entries give k states and k-1 edges. An empty list gives 0 rows.
     */
    public int getSize() {
        if (this.transitions.size() == 0) {
            return 0;
        }
        return 2 * this.transitions.size() - 1;
    }

    public Object getElementAt(final int n) {
        if (isState(n)) {
            return ((Transition) this.transitions.get(n / 2)).getTarget();
        }
        // Edge row 2k+1 returns entry k+1, the transition that leads into state row 2k+2.
        return this.transitions.get(n / 2 + 1);
    }

    /**
     * For a state row this is the transition ending in that state. For an edge row it is the
     * transition it describes.
     */
    public final Transition getTransition(final int n) {
        if (isState(n)) {
            return (Transition) this.transitions.get(n / 2);
        }
        return (Transition) this.transitions.get(n / 2 + 1);
    }

    public final void loadTrace(final TalvitecSystem talvitecSystem, final InputStream inputStream) throws IOException, ProtocolException {
        // A loaded trace replaces the whole list, with no cycle, and its last state is selected.
        this.simulator.setTrace(new Parser(new BufferedInputStream(inputStream)).parseXTRTrace(talvitecSystem), new Vector());
    }

    public final void saveTrace(final OutputStream outputStream) {
        try {
            final BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
            // The initial state is written first with no edge lines. An empty list throws here.
            bufferedWriter.write(((Transition) this.transitions.get(0)).getTarget().toXTRFormat());
            for (int i = 1; i < this.transitions.size(); ++i) {
                bufferedWriter.write(((Transition) this.transitions.get(i)).getTarget().toXTRFormat());
                final SystemEdge[] edges;
                for (int length = (edges = ((Transition) this.transitions.get(i)).getEdges()).length, j = 0; j < length; ++j) {
                    final SystemEdge systemEdge = edges[j];
                    // Each edge is one line: process index, a space, then edge index plus one.
                    // Every step ends with ".", and the trace ends with one more ".".
                    bufferedWriter.write(String.valueOf(systemEdge.getProcess().getIndex()));
                    bufferedWriter.write(' ');
                    bufferedWriter.write(String.valueOf(systemEdge.getIndex() + 1));
                    bufferedWriter.write('\n');
                }
                bufferedWriter.write(".\n");
            }
            bufferedWriter.write(".\n");
            // Closing the writer also closes the given stream.
            bufferedWriter.close();
        } catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchecked, so I/O errors propagate without a throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
