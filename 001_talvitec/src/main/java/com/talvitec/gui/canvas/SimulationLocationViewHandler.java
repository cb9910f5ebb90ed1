package com.talvitec.gui.canvas;

import com.talvitec.model.core2.Element;

import java.awt.Color;

public class SimulationLocationViewHandler extends LocationViewHandler {
    private Element current = null;

    public SimulationLocationViewHandler(int anOrder) {
        super(anOrder, -1, -1);
    }

    @Override
    protected Color getColor(TemplateViewRegistry registry, int index, Color base) {
        return registry.getElement(index) == current ? GraphicsElement.EMPH_COL : super.getColor(registry, index, base);
    }

    /**
     * Repaints the old and new current location so the highlight moves; both lie in the view's
     * template, so one registry serves, found from the old value when the new one is null.
     */
    public void setCurrent(Element value) {
        if (current != value) {
            TemplateViewRegistry registry = getRegistry(value != null ? value : current);
            if (registry != null && current != null) {
                view.repaint(registry.getIndex(current, type));
            }
            current = value;
            if (registry != null && current != null) {
                view.repaint(registry.getIndex(current, type));
            }
        }
    }
}
