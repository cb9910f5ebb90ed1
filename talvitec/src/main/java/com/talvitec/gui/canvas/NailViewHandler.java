/*
 * Keeps the set of edge nails in step with the model. populate walks a whole template and adds
 * each nail. register listens on the "#edge" prototype for whole edges being inserted or removed,
 * and on the "#nail" prototype and its x and y properties for single nails being inserted, removed
 * or moved.
 */
package com.talvitec.gui.canvas;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;
import com.talvitec.model.core2.Visitor;

public class NailViewHandler extends AbstractNailViewHandler {
    public NailViewHandler(int anOrder) {
        super(anOrder);
    }

    /**
     * Reused visitors: walking a node with one of them sends each Nail it contains to add or
     * remove.
     */
    protected Visitor addNailVisitor = new AbstractVisitor() {
        @Override
        public void visitNail(Nail nail) throws Exception {
            add(nail);
        }
    };

    protected Visitor removeNailVisitor = new AbstractVisitor() {
        @Override
        public void visitNail(Nail nail) throws Exception {
            remove(nail);
        }
    };

    protected EventListener edgeListener = new AbstractEventListener() {
        @Override
        public void afterInsertion(Node template, Node edge) {
            // The inserted or removed edge is walked, so every nail it already holds is added or
            // removed with it.
            edge.acceptSafe(addNailVisitor);
        }

        @Override
        public void beforeRemoval(Node template, Node edge) {
            edge.acceptSafe(removeNailVisitor);
        }
    };

    protected EventListener nailListener = new AbstractEventListener() {
        @Override
        public void propertyChanged(Property source, String property, Object old, Object value) {

            // The source is the nail's x or y property, and its parent is the nail whose entry is
            // updated.
            Element nail = source.getParent();
            update(nail);
        }

        @Override
        public void afterInsertion(Node edge, Node nail) {
            add((Nail) nail);
        }

        @Override
        public void beforeRemoval(Node edge, Node nail) {
            remove((Nail) nail);
        }
    };

    public void populate(Template template) {
        template.acceptSafe(addNailVisitor);
    }

    @Override
    void register(Element template) {
        Element edge = (Element) template.getPropertyValue("#edge");
        // The nail prototype is looked up on the edge prototype, not on the template. unregister
        // removes listeners from the same four targets.
        Element nail = (Element) edge.getPropertyValue("#nail");
        edge.addListener(edgeListener);
        nail.addListener(nailListener);
        nail.getProperty("x").addListener(nailListener);
        nail.getProperty("y").addListener(nailListener);
    }

    @Override
    void unregister(Element template) {
        Element edge = (Element) template.getPropertyValue("#edge");
        Element nail = (Element) edge.getPropertyValue("#nail");
        edge.removeListener(edgeListener);
        nail.removeListener(nailListener);
        nail.getProperty("x").removeListener(nailListener);
        nail.getProperty("y").removeListener(nailListener);
    }

}
