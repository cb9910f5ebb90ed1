package com.talvitec.gui.editor;

import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Element;

/**
 * Visitor that clears errors in all elements.
 */
class ErrorClearingVisitor extends AbstractVisitor
{
    /**
     * @see com.talvitec.model.core2.AbstractVisitor#visitElement(Element)
     */
    public void visitElement(Element e) throws Exception
    {
        assert (e != null);
        // Clears the element's errors before the default traversal continues.
        e.setProperty("errors", null);
        super.visitElement(e);
    }
}
