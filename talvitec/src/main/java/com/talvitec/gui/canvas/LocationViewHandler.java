/*
 * Draws locations as outlined circles, with extra marks for the init, committed and urgent flags,
 * keeps them in step with the model, and hit-tests them as disks. populate adds every Location
 * found in a template. register attaches one shared listener to the "#location" prototype and to
 * its flag and coordinate properties. Through it, insertions add a location, removals remove it,
 * and flag or position changes update the owning location. Bounds, drawing and hit-testing are all
 * centred on getPosX/getPosY with a radius of STATE_RADIUS.
 */
package com.talvitec.gui.canvas;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;

public class LocationViewHandler extends AbstractViewHandler {
    protected final int radius = GraphicsElement.STATE_RADIUS;
    protected final int diameter = 2 * GraphicsElement.STATE_RADIUS;
    /**
     * Shared shape objects that each draw helper resets before use, so no shape is allocated per
     * frame.
     */
    protected Arc2D arc = new Arc2D.Double(Arc2D.OPEN);
    protected Ellipse2D ellipse = new Ellipse2D.Double();
    /**
     * Order values passed to hoverRelated with the location's invariant and name properties, so
     * hovering a location also hovers those labels.
     */
    protected int invariant;
    protected int name;

    public LocationViewHandler(int anOrder, int anInvariant, int aName) {
        super(anOrder);
        invariant = anInvariant;
        name = aName;
    }

    public void populate(Template template) {
        template.acceptSafe(new AbstractVisitor() {
            @Override
            public void visitLocation(Location location) {
                add(location);
            }
        });
    }

    @Override
    void register(Element template) {
        // The location prototype is found under "#location" on the template. unregister removes
        // the listener from exactly the same six targets.
        Element location = (Element) template.getPropertyValue("#location");
        location.addListener(listener);
        location.getProperty("init").addListener(listener);
        location.getProperty("committed").addListener(listener);
        location.getProperty("urgent").addListener(listener);
        location.getProperty("x").addListener(listener);
        location.getProperty("y").addListener(listener);
    }

    @Override
    void unregister(Element template) {
        Element location = (Element) template.getPropertyValue("#location");
        location.removeListener(listener);
        location.getProperty("init").removeListener(listener);
        location.getProperty("committed").removeListener(listener);
        location.getProperty("urgent").removeListener(listener);
        location.getProperty("x").removeListener(listener);
        location.getProperty("y").removeListener(listener);
    }

    protected EventListener listener = new AbstractEventListener() {
        @Override
        public void propertyChanged(Property source, String property, Object old, Object value) {
            // The source is one of the init, committed, urgent, x or y properties, so its parent
            // location is the element to update.
            update(source.getParent());
        }

        @Override
        public void afterInsertion(Node parent, Node element) {
            add(element);
        }

        @Override
        public void beforeRemoval(Node parent, Node element) {
            remove(element);
        }
    };

    private void drawCircle(Graphics2D g, double x, double y, int radius, Color color) {
        // setFrame takes a top-left corner and a size, so the centre is shifted by the radius. A
        // radius of 10 at (50, 50) gives a frame of (40, 40, 20, 20).
        ellipse.setFrame(x - radius, y - radius, radius + radius, radius + radius);
        g.setColor(color);
        g.draw(ellipse);
    }

    private void drawArc(Graphics2D g, double x, double y, int radius, Color color, int start, int ext) {
        // Angles are in degrees, with 0 at three o'clock and 90 at twelve o'clock on screen.
        arc.setArcByCenter(x, y, radius, start, ext, Arc2D.OPEN);
        g.setColor(color);
        g.draw(arc);
    }

    private void drawFilledCircle(Graphics2D g, double x, double y, int radius, Color outline, Color fill) {
        ellipse.setFrame(x - radius, y - radius, radius + radius, radius + radius);
        g.setColor(fill);
        g.fill(ellipse);
        g.setColor(outline);
        g.draw(ellipse);
    }

    private void drawFill(Graphics2D g, double x, double y, int radius, Color fill) {
        ellipse.setFrame(x - radius, y - radius, radius + radius, radius + radius);
        g.setColor(fill);
        g.fill(ellipse);
    }

    @Override
    protected void registerBounds(TemplateViewRegistry registry, Element element, int index) {
        // The box is the circle's square, widened by 1 pixel up and left and by 2 pixels down and
        // right. For a centre cx and radius r, x runs from cx-r-1 to cx+r+2.
        double x = getPosX(element) - radius;
        double y = getPosY(element) - radius;
        registry.setBounds(index, x - 1, y - 1, x + diameter + 2, y + diameter + 2);
    }

    @Override
    public void draw(TemplateViewRegistry registry, int index, Graphics2D g) {
        Element element = (Element) registry.getElement(index);
        int x = getPosX(element);
        int y = getPosY(element);
        // The fill colour comes from the registry for this index, starting from the default state
        // fill.
        drawFilledCircle(g, x, y, radius, GraphicsElement.STATE_OUTLINE_COL, getColor(registry, index, GraphicsElement.STATE_FILL_COL));
        if (hasFlag(element, "init")) {
            drawCircle(g, x, y, GraphicsElement.STATE_INIT_RADIUS, GraphicsElement.STATE_INIT_OUTLINE_COL);
        }
        // Committed takes precedence over urgent, so at most one arc is drawn. The committed arc
        // runs from 50° for 260°, leaving a 100° gap around three o'clock. The urgent arc runs
        // from 150° for 240°, leaving a 120° gap around twelve o'clock.
        if (hasFlag(element, "committed")) {
            drawArc(g, x, y, GraphicsElement.STATE_COMMIT_RADIUS, GraphicsElement.STATE_INIT_OUTLINE_COL, 50, 260);
        } else if (hasFlag(element, "urgent")) {
            drawArc(g, x, y, GraphicsElement.STATE_URGENT_RADIUS, GraphicsElement.STATE_INIT_OUTLINE_COL, 150, 240);
        }
    }

    @Override
    public boolean isTouching(TemplateViewRegistry registry, int index, double x, double y) {
        Element element = (Element) registry.getElement(index);
        x -= getPosX(element);
        y -= getPosY(element);
        // Squared distances are compared, so no square root is needed. A point exactly on the rim
        // counts as touching.
        return x * x + y * y <= radius * radius;
    }

    @Override
    public void setHover(TemplateViewRegistry registry, int index, boolean hover) {
        Location location = (Location) registry.getElement(index);
        // Hovering a location also hovers its name and invariant labels in the handlers given by
        // name and invariant.
        hoverRelated(name, location.getLocalProperty("name"), hover);
        hoverRelated(invariant, location.getLocalProperty("invariant"), hover);
        registry.setHover(index, hover);
        view.repaint(index);
    }
}
