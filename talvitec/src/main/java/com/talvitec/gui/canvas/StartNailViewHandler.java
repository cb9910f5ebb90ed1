/*
 * Places a virtual nail at an edge's source end, pointing it toward the edge's first nail or, when
 * the edge has none, toward its target.
 */
package com.talvitec.gui.canvas;

import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;

public class StartNailViewHandler extends VirtualNailViewHandler {
    public StartNailViewHandler(int anOrder) {
        super(anOrder);
    }

    @Override
    protected Element getEndPoint(Edge edge) {
        return edge.getSource();
    }

    @Override
    protected Element getDirectionPoint(Edge edge) {
        Element nail = edge.getFirst();
        return nail == null ? edge.getTarget() : nail;
    }
}
