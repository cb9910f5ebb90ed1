package com.talvitec.gui.editor;

import java.awt.geom.Point2D;

/**
 * Base for editing operations on the diagram; the default callbacks do nothing.
 */
class Tool
{
    /**
     * The context is not kept; subclasses store their own.
     */
    Tool(PTEditorControl.SelectMode context)
    {
    }
    
    void drag(Point2D point)
    {
    }

    void finish()
    {
    }
}
