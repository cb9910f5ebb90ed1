/*
 * Callback contract for one entry type on a TemplateView. register and unregister tie it to a
 * document with its type id, populate fills the registry for a template, and draw, isTouching and
 * setHover act on single registry indices.
 */
package com.talvitec.gui.canvas;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Template;

import java.awt.Graphics2D;

public interface TemplateViewHandler {
    
    public void register(TemplateView view, int id, Document document);
    
    public void unregister(Document document);
    
    public void populate(Template t);
    
    public void draw(TemplateViewRegistry r, int idx, Graphics2D g);
    
    public boolean isTouching(TemplateViewRegistry r, int idx, double x, double y);
    
    public void setHover(TemplateViewRegistry r, int idx, boolean value);    
    
}
