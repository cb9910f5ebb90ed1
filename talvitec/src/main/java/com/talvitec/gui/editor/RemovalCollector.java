/*
 * Walks the model and appends to the caller's vector a delete command for each element in the
 * removed set: a property in the set is set to null on its parent, and a node or edge in it gets a
 * RemoveElementCommand. The walk does not descend into anything it removes, since super is called
 * only for kept elements.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.RemoveElementCommand;
import com.talvitec.model.core2.SetPropertyCommand;

import java.util.Set;
import java.util.Vector;

final class RemovalCollector extends AbstractVisitor
{
    private Set removed;
    private Vector commands;

    RemovalCollector(PTEditorControl.SelectMode context,
                     Set removed, Vector commands)
    {
        this.removed = removed;
        this.commands = commands;
    }

    public final void visitProperty(Property p) throws Exception
    {
        if (removed.contains(p))
            commands.add(new SetPropertyCommand(p.getParent(),
                                                p.getName(), null));
        else
            super.visitProperty(p);
    }
    
    public final void visitNode(Node n) throws Exception
    {
        if (removed.contains(n))
            commands.add(new RemoveElementCommand(n));
        else
            super.visitNode(n);
    }

    /**
     * An edge is also removed when its source or target is removed; a self loop with neither
     * removed goes when each of its nails is in the set, which includes a self loop with no nails.
     */
    public final void visitEdge(Edge e) throws Exception
    {
        boolean clear = removed.contains(e);
        clear |= removed.contains(e.getSource());
        clear |= removed.contains(e.getTarget());
 
        // If edge is a self loop, check nails
        if (!clear && e.getSource() == e.getTarget()) {
            clear = true; // Assume all nails are removed
            Node nail = e.getNails();
            while (nail != null) {
                if (removed.contains(nail))
                    nail = nail.getNext();
                else {
                    clear = false; // Found a nail that remains
                    break;
                }
            }
        }

        if (clear) // Found a deleted element
            commands.add(new RemoveElementCommand(e));
        else
            super.visitEdge(e);
    }
}
