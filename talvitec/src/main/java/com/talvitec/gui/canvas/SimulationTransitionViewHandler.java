/*
 * Draws edges and emphasises only the one set as current. setCurrent repaints the old current edge
 * and then the new one, so both losing and gaining emphasis are redrawn. No repaint happens for an
 * edge without a registry. Every related-handler order passed to EdgeViewHandler is -1.
 */
package com.talvitec.gui.canvas;

import com.talvitec.model.core2.Element;

public class SimulationTransitionViewHandler extends EdgeViewHandler {
    private Element current;

    public SimulationTransitionViewHandler(int anOrder) {
        super(anOrder, -1, -1, -1, -1, -1, -1);
    }

    @Override
    public boolean isEmphasized(Element element) {
        return element == current;
    }

    public void setCurrent(Element value) {
        // Setting the element that is already current does nothing.
        if (current != value) {
            if (current != null) {
                TemplateViewRegistry registry = getRegistry(current);
                if (registry != null) {
                    view.repaint(registry.getIndex(current, type));
                }
            }
            current = value;
            if (current != null) {
                TemplateViewRegistry registry = getRegistry(current);
                if (registry != null) {
                    view.repaint(registry.getIndex(current, type));
                }
            }
        }
    }
}
