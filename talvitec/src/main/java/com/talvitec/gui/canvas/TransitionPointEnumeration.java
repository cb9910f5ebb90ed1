/*
 * Walks the points of an edge's drawn path: the source location, each nail node via getFirst and
 * getNext, then the target. The first and last points are pulled toward their neighbour by
 * STATE_RADIUS + 1, so they sit just outside the state circles instead of at their centres. reset
 * must be called before iterating. With no nails and no target the walk yields nothing.
 */
package com.talvitec.gui.canvas;

import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;

import java.awt.geom.Point2D;

public class TransitionPointEnumeration {
    
    protected Edge edge;
    protected Node nail;
    protected Point2D current;
    protected boolean atEnd;
    
    /**
     * Moves current a fixed STATE_RADIUS + 1 toward the given point along the unit direction; e.g.
     * from (0, 0) toward (30, 40), d is 50 and the step follows (0.6, 0.8). A zero distance leaves
     * current unchanged and avoids dividing by zero.
     */
    private void shift(Point2D direction) {
        double xd = direction.getX() - current.getX();
        double yd = direction.getY() - current.getY();
        double d = Math.sqrt(xd * xd + yd * yd);
        if (d > 0.0) {
            double f = (GraphicsElement.STATE_RADIUS + 1) / d;
            current = new Point2D.Double(
                    current.getX() + f * xd,
                    current.getY() + f * yd
                    );
        }
    }
    
    public void reset(Edge edge) {
        Location source = edge.getSource();
        Location target = edge.getTarget();
        this.edge = edge;
        current = new Point2D.Float(source.getX(), source.getY());
        nail = edge.getFirst();
        if (nail != null) {
            shift(new Point2D.Float(nail.getX(), nail.getY()));
        } else {
            if (target != null) {
                shift(new Point2D.Float(target.getX(), target.getY()));
            } else {
                current = null;                                
            }
        }
        atEnd = false;
    }
    
    public boolean hasMoreElements() {
        return current != null;
    }
    
    /**
     * Returns the point prepared by the previous call and prepares the next one: the next nail,
     * then the target, then null once atEnd is set.
     */
    public Point2D nextElement() {        
        Point2D prev = current;
        if (nail != null) {
            current = new Point2D.Float(nail.getX(), nail.getY());            
            nail = nail.getNext();
        } else if (!atEnd) {
            atEnd = true;
            Location target = edge.getTarget();
            if (target != null) {
                current = new Point2D.Float(target.getX(), target.getY());            
                // The target is pulled toward the point just returned, either the last nail or the
                // shifted source.
                shift(prev);
            } else {
                current = null;
            }
        } else {
            current = null;
        }
        return prev;
    }    
    
}
