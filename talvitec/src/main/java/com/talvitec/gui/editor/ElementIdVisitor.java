/*
 * Turns visited locations and edges into view entry ids and passes each one to addId, leaving it
 * to subclasses where the ids go and what contains reports. Ids are looked up with findEntry on
 * the select mode's graph view, using one kind number for each sort of entry.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Template;

abstract class ElementIdVisitor extends AbstractVisitor
{
    private PTEditorControl.SelectMode editor;

    ElementIdVisitor(PTEditorControl.SelectMode editor)
    {
        this.editor = editor;
    }

    public abstract void addId(int id);
    public abstract boolean contains(int id);

    /**
     * A location adds its name and invariant labels, then scans its template's node list for
     * edges.
     */
    public void visitLocation(Location l)
    {
        addId(editor.graph.view.findEntry(l.getProperty("name"), 1));
        addId(editor.graph.view.findEntry(l.getProperty("invariant"), 2));

        Template t = l.getTemplate();
        
        Node n = t.getFirst();
        while (n != null) {
            if (n instanceof Edge) {
                Edge e = (Edge)n;
                Location source = e.getSource();
                Location target = e.getTarget();
                // An edge that touches this location is added only once both of its endpoints pass
                // contains, so it joins together with its second endpoint.
                if ((source == l || target == l) &&
                    contains(editor.graph.view.findEntry(source, 0)) &&
                    contains(editor.graph.view.findEntry(target, 0)))
                    addId(editor.graph.view.findEntry(e, 3));
            }
            n = n.getNext();
        }
    }

    public void visitEdge(Edge e)
    {
        addId(editor.graph.view.findEntry(e.getProperty("guard"), 4));
        addId(editor.graph.view.findEntry(e.getProperty("synchronisation"), 5));
        addId(editor.graph.view.findEntry(e.getProperty("assignment"), 6));
        // Besides its three labels, an edge adds every nail in its child list.
        Node n = e.getFirst();
        while (n != null) {
            addId(editor.graph.view.findEntry(n, 7));
            n = n.getNext();
        }
    }
}
