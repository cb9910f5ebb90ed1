package com.talvitec.gui.editor;

import java.awt.event.MouseEvent;

final class ToolTipAwareComponent extends unnamed.RendererCanvas {

    private GraphEditor editor;

    ToolTipAwareComponent(GraphEditor editor, unnamed.Renderer[] renderers) {
        super(renderers);
        this.editor = editor;
    }

    /**
     * The editor computes the text for each mouse event, so it can depend on what is under the
     * pointer.
     */
    public final String getToolTipText(MouseEvent event) {
        return this.editor.getToolTipText(event);
    }
}
