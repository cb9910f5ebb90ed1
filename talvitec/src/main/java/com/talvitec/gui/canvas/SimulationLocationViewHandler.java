/*
 * Draws locations like its parent handler but fills the current element with the emphasis colour;
 * setCurrent stores that element and repaints both the old and the new one so the highlight moves.
 */
package com.talvitec.gui.canvas;

import com.talvitec.model.core2.Element;

import java.awt.Color;

public class SimulationLocationViewHandler extends LocationViewHandler {
    private Element current = null;

    public SimulationLocationViewHandler(int anOrder) {
        // Both label handler numbers passed to hoverRelated are -1.
        super(anOrder, -1, -1);
    }

    @Override
    protected Color getColor(TemplateViewRegistry registry, int index, Color base) {
        // Identity comparison: only the exact current object is emphasised.
        return registry.getElement(index) == current ? GraphicsElement.EMPH_COL : super.getColor(registry, index, base);
    }

    /**
     * Repaints the old and new current location so the highlight moves, each through its own
     * registry.
     */
    public void setCurrent(Element value) {
        if (current != value) {
            TemplateViewRegistry registry = getRegistry(current);
            if (registry != null) {
                view.repaint(registry.getIndex(current, type));
            }
            // Current changes between the two lookups, so each registry matches its element.
            current = value;
            registry = getRegistry(current);
            if (registry != null) {
                view.repaint(registry.getIndex(current, type));
            }
        }
    }
}
