/*
 * Draws a template's registered entries on a zoomable Swing panel, with an optional dot grid and a
 * selection band, and answers hit tests in model coordinates. Handlers, one per entry type, are
 * attached through setDocument. After setTemplate they populate the registry lazily on the next
 * paint. They then draw, hit-test and hover the entries whose type equals their index in the
 * handlers array. The registry holds each entry's bounds, flags and depth order, while the view
 * keeps the origin and zoom. From these, each paint rebuilds the model-to-panel transform that
 * setBand, scrollUserSpaceRectToVisible and repaintUserSpace reuse, so those methods follow the
 * last paint's origin and zoom.
 */
package com.talvitec.gui.canvas;

import com.talvitec.gui.Main;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Template;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.JViewport;

public class TemplateView extends JPanel {
    
    /**
     * Model coordinate shown at the panel's top-left corner; stored as doubles but only ever set
     * from ints through setOrigo.
     */
    private double origoX, origoY;
    private Color gridColor = new Color(0x303030);
    /**
     * Grid spacing in model units; setGridSize ignores values below GraphicsElement.GRIDMIN.
     */
    private int gridSize = 32;
    private boolean gridOn = true;
    private double zoom = 1.0;
    /**
     * Indexed by entry type: registry.getType(idx) picks the handler that draws, hit-tests and
     * hovers an entry, and register hands each handler its own index as that type.
     */
    private TemplateViewHandler[] handlers;
    /**
     * Index of the hovered entry, or -1 when nothing is hovered.
     */
    private int hover = -1;
    private TemplateViewRegistry registry;
    private Document document;   
    private Template template;
    /**
     * Set by setTemplate for a non-null template; the next paintComponent populates the registry
     * and clears it, and getRegistry returns null while it is set.
     */
    private boolean delayed;
    /**
     * Band rectangle in panel pixels, already transformed and snapped outward to whole pixels;
     * null while no band is shown.
     */
    private Rectangle2D band;
    /**
     * Reused preferred-size object, so setPreferredSize and revalidate run only when the scaled
     * extent really changes.
     */
    private Dimension pref = new Dimension();

    public TemplateView(TemplateViewHandler[] someHandlers) {       
        registry = new TemplateViewRegistry();
        handlers = someHandlers;
        setBackground(GraphicsElement.PROCESS_FILL_COL);
    }

    /**
     * Scales the registry's model extent by zoom, e.g. a 400 by 300 model at zoom 1.5 asks for 600
     * by 450 pixels; an empty registry asks for 0 by 0.
     */
    private void updatePreferredSize() {
        int w, h;
        if (registry.empty) {
            w = h = 0;
        } else {
            w = (int)(registry.width * zoom);
            h = (int)(registry.height * zoom);
        }
        if (pref.width != w || pref.height != h) {
            pref.width = w; pref.height = h;
            setPreferredSize(pref);
            revalidate();
        }
    }
    
    /**
     * Repaints only when the origin actually moves.
     */
    private void setOrigo(int x, int y) {
        if (origoX != x || origoY != y) {
            origoX = x; origoY = y;
            repaint();
        }
    }
    
    /**
     * Recomputes the model bounds, then picks an origin per axis. Where the zoomed model is
     * narrower than the visible extent, it is centred; otherwise its top-left edge sits at the
     * panel corner. Example: a model at x 100 and 200 wide, zoom 1, in a 600 pixel extent gives
     * origoX = 100 - 0.5 * (600 - 200) = -100, so the model spans pixels 200 to 400.
     */
    public void center() {
        registry.recomputeBounds();
        updatePreferredSize();
        if (registry.empty) {
            setOrigo(0, 0);
        } else {            
            Dimension size;
            // Inside a scroll pane the visible extent is what the model is centred in, not the
            // panel's own size.
            if (getParent() instanceof JViewport) {
                size = ((JViewport)getParent()).getExtentSize();
            } else {
                size = getPreferredSize();
            }              
            double w = zoom * registry.width;
            double h = zoom * registry.height;            
            double x = registry.x;
            double y = registry.y;
            if (w < size.width) {
                x -= 0.5 * (size.width / zoom - registry.width);
            }
            if (h < size.height) {
                y -= 0.5 * (size.height / zoom - registry.height);
            }
            setOrigo((int)x, (int)y);
        }
    }        
    
    /**
     * Follows registry changes without re-centring, using the registry extent as it stands,
     * without recomputeBounds. If the zoomed model's right edge still lies inside the extent, the
     * origin stays unless the model's left edge has moved left of it, in which case the origin
     * follows that edge. Otherwise the origin moves so the model's right edge meets the extent's
     * right edge. For a model wider than the extent, min picks registry.x, which puts the left
     * edge at the corner.
     */
    void updateSize() {        
        updatePreferredSize();        
        if (registry.empty) {
            setOrigo(0, 0);
        } else {            
            Dimension size;
            if (getParent() instanceof JViewport) {
                size = ((JViewport)getParent()).getExtentSize();
            } else {
                size = getSize(null);
            }              
            double w = zoom * registry.width;
            double h = zoom * registry.height;            
            double x = registry.x;
            double y = registry.y;
            if (zoom * (x - origoX) < size.width - w) {                
                x = Math.min(origoX, x);
            } else {                
                x = Math.min(x - (size.width - w) / zoom, x);
            }
            if (zoom * (y - origoY) < size.height - h) {
                y = Math.min(origoY, y);
            } else {
                y = Math.min(y - (size.height - h) / zoom, y);
            }            
            setOrigo((int)x, (int)y);
        }
    }        
    
    /**
     * Hands out the registry only for the template being shown and only once it is populated, so
     * between setTemplate and the next paint handlers get null.
     */
    TemplateViewRegistry getRegistry(Template template) {
        return (this.template != template || delayed) ? null : registry;
    }
    
    /**
     * Every handler is unregistered from the previous document before each is registered with the
     * new one, receiving its array index as its type id.
     */
    public void setDocument(Document document) {
        if (this.document != null) {
            for (TemplateViewHandler h : handlers) {
                h.unregister(this.document);
            }
        }
        this.document = document;
        for (int i = 0; i < handlers.length; i++) {
            handlers[i].register(this, i, document);
        }
    }
    
    /**
     * Hover is cleared before the registry is replaced, because setHover reads the old registry to
     * unset the flag. A null template leaves an empty registry and nothing to populate. The repaint
     * populates the registry of the new template.
     */
    public void setTemplate(Template template) {
        // The template must belong to the current document, so setDocument has to come first.
        assert template == null || template.getDocument() == document;
        if (template != this.template) {       
            setHover(-1);
            this.template = template;
            registry = new TemplateViewRegistry();
            delayed = (template != null);      
            repaint();
        }                
    }
    
    public double getZoom() {
        return zoom;
    }
    
    /**
     * Re-centres at the new zoom rather than keeping the previous scroll position.
     */
    public void setZoom(double aZoom) {
        zoom = aZoom;
        center();                                
        repaint();
    }        
    
    public void setGridOn(boolean b) {
        if (b != getGridOn()) {
            gridOn = b;
            repaint();
        }
    }
    
    public boolean getGridOn() {
        return gridOn;
    }
    
    public int getGridSize() {
        return gridSize;
    }
    
    /**
     * A change repaints only when the grid is actually drawn.
     */
    public void setGridSize(int value) {
        if (value != getGridSize() && value >= GraphicsElement.GRIDMIN) {
            gridSize = value;
            if (gridOn) {
                repaint();
            }
        }
    }            
    
    /**
     * Maps the model-space corners through the transform from the last paint and snaps them
     * outward to whole pixels; e.g. 10.4 to 20.6 becomes 10 to 21, a width of 11. The old band
     * area is repainted before the new one is stored and repainted.
     */
    public void setBand(double x, double y, double width, double height) {
        if (band == null 
            || band.getX() != x || band.getY() != y 
            || band.getWidth() != width || band.getHeight() != height
        ) {
            Point2D a = new Point2D.Double(x, y);
            Point2D b = new Point2D.Double(x + width, y + height);
            transform.transform(a, a);
            transform.transform(b, b);
            if (band != null) {
                repaint((int)band.getX(), (int)band.getY(), (int)(band.getWidth() + band.getX()) + 1, (int)(band.getHeight() + band.getY()) + 1);
            } else {
                band = new Rectangle2D.Double();
            }
            // Flooring the top-left and ceiling the bottom-right makes the band cover every pixel
            // the model rectangle touches.
            int x1 = (int)Math.floor(a.getX());
            int y1 = (int)Math.floor(a.getY());
            int x2 = (int)Math.ceil(b.getX());
            int y2 = (int)Math.ceil(b.getY());
            band.setRect(x1, y1, x2 - x1, y2 - y1);
            // The extra pixel covers the right and bottom edges of the stroked outline.
            repaint(x1, y1, (x2 - x1) + 1, (y2 - y1) + 1);
        }
    }
    
    /**
     * Repaints the band's pixel area plus one pixel so the outline is erased before the band is
     * dropped.
     */
    public void clearBand() {
        if (band != null) {
            repaint((int)band.getX(), (int)band.getY(), (int)band.getWidth() + 1, (int)band.getHeight() + 1);
            band = null;
        }
    }
    
    /**
     * Rounds a down to a multiple of p, e.g. floor(70, 32) = 64; ceil below rounds up, giving 96
     * for the same input.
     */
    private double floor(double a, double p) {
        return Math.floor(a / p) * p;
    }
    
    private double ceil(double a, double p) {
        return Math.ceil(a / p) * p;
    }
    
    /**
     * Draws only inside the clip, as dotted lines with one dot every 4 pixels. Adding origo * zoom
     * turns the clip edge into zoomed model space, flooring snaps it to the grid, and subtracting
     * moves it back to pixels, so the lines sit on model multiples of gridSize. Example: zoom 1,
     * gridSize 32, origoX 10 and clip x 0 give floor(10, 32) - 10 = -10. The vertical lines are
     * then at pixels -10, 22, 54, which are model x 0, 32, 64.
     */
    private void drawGrid(Graphics2D g, Rectangle r) {                
        double size = gridSize * zoom;        
        double x1 = floor(r.x + origoX * zoom, size) - origoX * zoom;
        double x2 = ceil(r.x + r.width, size);
        double y1 = floor(r.y + origoY * zoom, size) - origoY * zoom;
        double y2 = ceil(r.y + r.height, size);
        Color oldColor = g.getColor();        
        g.setColor(gridColor);
        for (double i = x1; i <= x2; i += size) {                        
            int x = (int)i;                                 
            for (double y = y1; y <= y2; y += 4.0) {
                g.drawLine(x, (int)y, x, (int)y);
            }
        }        
        for (double i = y1; i <= y2; i += size) {            
            int y = (int)i;                         
            for (double x = x1; x < x2; x += 4.0) {                               
                g.drawLine((int)x, y, (int)x, y);                                
            }            
        } 
        g.setColor(oldColor);
    }
    
    /**
     * Model-to-panel transform: zoom scaling applied after translating by minus the origin,
     * rebuilt on each paint; at is reused scratch holding the graphics' own transform combined
     * with it.
     */
    private AffineTransform transform = new AffineTransform();    
    private AffineTransform at = new AffineTransform();        
    
    /**
     * A pending template is populated and centred first, so the origin is final before anything is
     * drawn. Background, grid and band are painted in panel pixels before the model transform is
     * installed. Entries are then drawn in model space, and finally the original transform is
     * restored.
     */
    public void paintComponent(Graphics g) {     
        if (delayed) {
            delayed = false;      
            // delayed is cleared before populating because getRegistry returns null while it is
            // set, and the handlers need the registry while they populate it.
            for (TemplateViewHandler h : handlers) {
                h.populate(template);
            }
            center();
        }
        Graphics2D g2 = (Graphics2D)g;
        g2.setColor(getBackground());         
        g2.fill(g2.getClipBounds());
        // The grid is skipped when its zoomed spacing is under 2 pixels, where dots would merge.
        if (getGridOn() && zoom * getGridSize() >= 2.0) {
            drawGrid(g2, g2.getClipBounds());
        }         
        if (band != null) {
            g2.setColor(GraphicsElement.AREA_SELECT_COL);
            g2.draw(band);
        }         
        transform.setToIdentity();          
        transform.scale(zoom, zoom);
        transform.translate(-origoX, -origoY);              
        AffineTransform old = g2.getTransform();
        at.setToIdentity();
        at.concatenate(old);
        at.concatenate(transform);
        g2.setTransform(at);                     
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, Main.antialias ? 
                RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);     
        // After setTransform the clip bounds come back in model coordinates, so they compare
        // directly with entry bounds.
        Rectangle2D clip = g2.getClipBounds();
        float x1 = (float)clip.getX();
        float y1 = (float)clip.getY();
        float x2 = x1 + (float)clip.getWidth();
        float y2 = y1 + (float)clip.getHeight();
        if (registry != null) {
            registry.sort();
            float[] bounds = registry.bounds;
            // Walks the registry order, which sort leaves in descending depth, so deeper entries
            // are drawn first and shallower ones over them. An entry is drawn only if a visible,
            // hover, hover-related or selected flag is set and its x1, y1, x2, y2 box, at
            // bounds[idx * 4], overlaps the clip.
            for (int i = 0, j; i < registry.count; i++) {
                int idx = registry.order[i];
                if (registry.isShowing(idx) && x2 >= bounds[(j = idx << 2)] && y2 >= bounds[j + 1] 
                        && x1 <= bounds[j + 2] && y1 <= bounds[j + 3]) {
                    handlers[registry.getType(idx)].draw(registry, idx, g2); 
                }
            }
        }
        g2.setTransform(old);
    }    
    
    /**
     * Converts a model rectangle to panel pixels with the last paint's transform and asks the
     * enclosing scroll pane to bring it into view.
     */
    public void scrollUserSpaceRectToVisible(double x, double y, double width, double height) {
        Point2D a = new Point2D.Double(x, y);
        Point2D b = new Point2D.Double(x + width, y + height);
        transform.transform(a, a);
        transform.transform(b, b);
        scrollRectToVisible(new Rectangle((int)Math.floor(a.getX()), (int)Math.floor(a.getY()), 
            (int)Math.ceil(b.getX() - a.getX()), (int)Math.ceil(b.getY() - a.getY())));                
    }
    
    /**
     * Same mapping as scrolling, but the width and height are measured from the floored corner so
     * the repaint covers every partially touched pixel.
     */
    public void repaintUserSpace(double x, double y, double width, double height) {
        Point2D a = new Point2D.Double(x, y);
        Point2D b = new Point2D.Double(x + width, y + height);
        transform.transform(a, a);
        transform.transform(b, b);
        repaint((int)Math.floor(a.getX()), (int)Math.floor(a.getY()), 
            (int)Math.ceil(b.getX() - Math.floor(a.getX())), (int)Math.ceil(b.getY() - Math.floor(a.getY())));
    }    
    
    /**
     * bounds stores corners, so width and height are derived as x2 - x1 and y2 - y1 before
     * repainting that model area.
     */
    public void repaint(int idx) {
        float[] b = registry.bounds;
        idx *= 4; repaintUserSpace(b[idx], b[idx + 1], b[idx + 2] - b[idx], b[idx + 3] - b[idx + 1]);
    }        
    
    public AffineTransform getTransform() {
        return transform;
    }
    
    /**
     * Model extent rounded up to whole units, not scaled by zoom.
     */
    public Dimension getRealSize() {
        registry.recomputeBounds();
        return new Dimension((int)Math.ceil(registry.width), (int)Math.ceil(registry.height));
    }
    
    /**
     * Hit-tests in model coordinates from the end of the order, the shallowest entry, down, the
     * reverse of drawing, so the topmost match wins. A box widened by 3 units is a cheap pre-check
     * before the handler's isTouching decides; -1 means no hit. Unlike painting, flags are not
     * checked here.
     */
    public int getEntryAt(double x, double y) {
        registry.sort();
        float[] bounds = registry.bounds;
        for (int i = registry.count - 1 , j; i >= 0; i--) {
            int idx = registry.order[i];            
            if (x >= bounds[(j = idx << 2)] - 3.0f && y >= bounds[j + 1] - 3.0f 
                    && x <= bounds[j + 2] + 3.0f && y <= bounds[j + 3] + 3.0f) {
                if (handlers[registry.getType(idx)].isTouching(registry, idx, x, y)) {
                    return idx;
                }
            }
        }
        return -1;
    }    
    
    /**
     * Same top-down walk, but only entries of the given type are tested.
     */
    public int getEntryAt(double x, double y, int type) {                
        registry.sort();
        float[] bounds = registry.bounds;
        for (int i = registry.count - 1 , j; i >= 0; i--) {
            int idx = registry.order[i];              
            if (registry.getType(idx) == type
                && x >= bounds[(j = idx << 2)] - 3.0f && y >= bounds[j + 1] - 3.0f 
                && x <= bounds[j + 2] + 3.0f && y <= bounds[j + 3] + 3.0f) {
                if (handlers[type].isTouching(registry, idx, x, y)) {
                    return idx;
                }
            }
        }
        return -1;
    }    
    
    public int findEntry(Object e, int type) {
        return registry.getIndex(e, type);        
    }
    
    /**
     * Sets v[i] for every registry index, true only when that entry's bounds lie wholly inside the
     * model rectangle; v must hold at least getEntryCount values.
     */
    public void getEntriesIn(double x, double y, double width, double height, boolean[] v) {
        float[] bounds = registry.bounds;
        for (int i = registry.count - 1, j; i >= 0; i--) {            
            j = i << 2;
            v[i] = x <= bounds[j] && y <= bounds[j + 1] && x + width >= bounds[j + 2] && y + height >= bounds[j + 3];
        }
    }
    
    public int getEntryCount() {
        return registry.count;
    }        
    
    public Object getElement(int idx) {
        return registry.elements[idx];
    }
    
    public int getType(int idx) {
        return registry.getType(idx);
    }
    
    public boolean isSelected(int idx) {
        return registry.isSelected(idx);
    }
    
    /**
     * Repaints the entry only when its selected flag actually changes; setVisible below follows
     * the same rule.
     */
    public void setSelected(int idx, boolean value) {
        if (registry.isSelected(idx) != value) {
            registry.setSelected(idx, value);
            repaint(idx);            
        }
    }
    
    public void setVisible(int idx, boolean value) {
        if (registry.isVisible(idx) != value) {
            registry.setVisible(idx, value);
            repaint(idx);            
        }        
    }
    
    /**
     * Hover goes through the entry type's handler instead of the registry directly, and the old
     * entry is unset before the new one is set. No repaint is requested here.
     */
    public void setHover(int idx) {
        if (hover != idx) {
            if (hover > -1) {
                handlers[registry.getType(hover)].setHover(this.registry, hover, false);
            }
            hover = idx;
            if (hover > -1) {
                handlers[registry.getType(hover)].setHover(this.registry, hover, true);
            }           
        }
    }      
    
    TemplateViewHandler getHandler(int type) {
        return handlers[type];
    }
    
    /**
     * Bounds are recomputed first so the returned copy reflects every entry's current box.
     */
    public Rectangle2D getModelBounds() {
        registry.recomputeBounds();
        return new Rectangle2D.Double(registry.x, registry.y, registry.width, registry.height);
    }
    
}
