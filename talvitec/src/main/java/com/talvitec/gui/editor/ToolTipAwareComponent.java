/*
 * Template view that asks the editor for the tooltip text of each mouse event, so the editor
 * decides the tooltip at every pointer position.
 */
package com.talvitec.gui.editor;

import com.talvitec.gui.canvas.TemplateView;
import com.talvitec.gui.canvas.TemplateViewHandler;

import java.awt.event.MouseEvent;

final class ToolTipAwareComponent extends TemplateView {

    private PTEditorControl editor;

    ToolTipAwareComponent(PTEditorControl editor, TemplateViewHandler[] renderers) {
        super(renderers);
        this.editor = editor;
    }

    public final String getToolTipText(MouseEvent event) {
        return this.editor.getToolTipText(event);
    }
}
