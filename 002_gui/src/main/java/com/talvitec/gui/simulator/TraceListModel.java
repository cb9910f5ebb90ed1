package com.talvitec.gui.simulator;

import com.talvitec.engine.Parser;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.Transition;
import com.talvitec.model.system.TalvitecSystem;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.AbstractListModel;

// List rows alternate: even indices are states, odd indices are the transitions between them.
public class TraceListModel extends AbstractListModel {
    /**
     * Entry k's target is state row 2k, and entry k+1 is edge row 2k+1. Entry 0 carries only the
     * initial state, so k entries make 2k-1 rows.
     */
    private Vector transitions;
    /**
     * Rows at or after this index count as future in isFuture.
     */
    private int lastIndex;

    public TraceListModel() {
        this.transitions = new Vector();
        this.lastIndex = 0;
    }

    public final void reset(final SystemState systemState) {
        final int size = this.getSize();
        if (size > 0) {
            this.fireIntervalRemoved(this, 0, size - 1);
        }
        this.transitions = new Vector();
        this.lastIndex = 0;
        if (systemState != null) {
            // The initial state is wrapped in a Transition without edges so that it occupies entry
            // 0.
            this.transitions.add(new Transition(null, null, systemState));
            this.fireIntervalAdded(this, 0, 0);
        }
    }

    public final void append(final int n, final Transition transition) {
        // n must be a state row. Everything after it is discarded before the new step is added.
        assert n >= 0 && n < this.getSize() && isStateIndex(n);
        // E.g. with 5 entries (rows 0-8) and n = 4, entries 3 and 4 are dropped and the new
        // transition becomes entry 3.
        final int n2 = n / 2;
        final int size = this.transitions.size();
        if (n2 < size) {
            for (int i = size - 1; i > n2; --i) {
                this.transitions.remove(i);
            }
            this.fireIntervalRemoved(this, n2 * 2, size * 2 - 1);
        }
        this.transitions.add(transition);
        // This equals getSize(), so after an append only the final row counts as future.
        this.lastIndex = 2 * this.transitions.size() - 1;
        this.fireIntervalAdded(this, n2 * 2, 2 * this.transitions.size() - 1);
    }

    public final void setTransitions(final Vector transitions, final int n) {
        final int size = this.transitions.size();
        final int size2 = transitions.size();
        // The caller's vector is kept, not copied, so later changes to it show up in the model.
        this.transitions = transitions;
        // The last n entries are marked future. E.g. with 5 entries and n = 2, lastIndex is 5, so
        // rows 5 to 8 are future.
        this.lastIndex = 2 * (this.transitions.size() - n) - 1;
        this.fireIntervalRemoved(this, 0, size * 2 - 1);
        this.fireIntervalAdded(this, 0, size2 * 2 - 1);
    }

    public final int getLastIndex() {
        return this.lastIndex;
    }

    public static boolean isStateIndex(final int n) {
        return (n & 0x1) == 0x0;
    }

    public static boolean isEdgeIndex(final int n) {
        return (n & 0x1) == 0x1;
    }

    public final boolean isFuture(final int n) {
        // The final row is always future, whatever lastIndex holds.
        return n >= this.lastIndex || n == this.getSize() - 1;
    }

    public final boolean isLast(final int n) {
        return n == this.getSize() - 1;
    }

    public final int getLastPosition() {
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
        if (isStateIndex(n)) {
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
        if (isStateIndex(n)) {
            return (Transition) this.transitions.get(n / 2);
        }
        return (Transition) this.transitions.get(n / 2 + 1);
    }

    public final void loadTrace(final TalvitecSystem talvitecSystem, final InputStream inputStream) {
        // A loaded trace replaces the whole list, with only its last row marked future.
        this.setTransitions(new Parser(new BufferedInputStream(inputStream)).parseXTRTrace(talvitecSystem), 0);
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
                    bufferedWriter.write(32);
                    bufferedWriter.write(String.valueOf(systemEdge.getIndex() + 1));
                    bufferedWriter.write(10);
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
