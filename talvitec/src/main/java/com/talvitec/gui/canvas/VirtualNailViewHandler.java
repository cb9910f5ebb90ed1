/*
 * Places a virtual nail for an edge at a fixed distance from one chosen point along the line
 * towards a second point, both chosen by subclasses through getEndPoint and getDirectionPoint.
 * getPosX and getPosY compute that point, and populate adds every edge of a template. register
 * attaches three listeners to the elements held in the #location, #edge and #nail properties; they
 * call the inherited add, remove and update so nails follow edges, nails and locations as they
 * change. unregister detaches the same listeners.
 */
package com.talvitec.gui.canvas;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;
import com.talvitec.model.core2.Visitor;

/**
 * Handler class for getting positions for virtual nails.
 */
public abstract class VirtualNailViewHandler extends AbstractNailViewHandler {

  public VirtualNailViewHandler(int anOrder) {
    super(anOrder);
  }

  /** Returns the start point of the virtual line. */
  protected abstract Element getEndPoint(Edge e);

  /** Returns the end point of the virtual line. */
  protected abstract Element getDirectionPoint(Edge e);

  /**
   * Adds an inserted node, removes one before it goes, and updates an edge whose source or target
   * changed, so its nail follows the new end points.
   */
  protected EventListener edgeListener = new AbstractEventListener() {
    public void afterInsertion(Node parent, Node element) {
      add(element);
    }

    public void beforeRemoval(Node parent, Node element) {
      remove(element);
    }

    public void edgeSourceChanged(Edge edge, Location oldSource, Location newSource) {
      update(edge);
    }

    public void edgeTargetChanged(Edge edge, Location oldTarget, Location newTarget) {
      update(edge);
    }
  };

  protected EventListener nailListener = new AbstractEventListener() {
    public void propertyChanged(Property source, String property, Object old, Object value) {
      // Walks two parents up from the changed property to find the element to update.
      Element edge = source.getParent().getParent();
      update(edge);
    }

    // Here the parent argument is the element updated, not the inserted or removed child.
    public void afterInsertion(Node edge, Node element) { update(edge); }
    public void beforeRemoval(Node edge, Node element) { update(edge); }
  };

  /**
   * When a location's x or y changes, updates each edge of its template whose end or direction
   * point is that location.
   */
  protected EventListener locationListener = new AbstractEventListener() {
    Element location;
    Visitor updateVisitor = new AbstractVisitor() {
      public void visitEdge(Edge edge) throws Exception {
        // Compares by identity, so only the very element whose coordinate changed matches.
        if(getEndPoint(edge) == location || getDirectionPoint(edge) == location) {
          update(edge);
        }
      }
    };

    public void propertyChanged(Property source, String property, Object old, Object value) {
      // The field must be set before the template is visited, since the visitor reads it.
      location = source.getParent();
      location.getTemplate().acceptSafe(updateVisitor);
    }
  };

  /** Computes the position of a virtual nail for the edge. */
  public int getPosX(Element n) {
    Edge e = (Edge) n;
    Element directionPoint = getDirectionPoint(e);
    Element endPoint = getEndPoint(e);

    int x1 = endPoint.getX();
    int y1 = endPoint.getY();
    int x2 = directionPoint.getX();
    int y2 = directionPoint.getY();

    double xd = x2 - x1;
    double yd = y2 - y1;
    double d = Math.sqrt(xd*xd + yd*yd);
    // A zero distance means both points coincide; returning the end point avoids dividing by zero.
    // Otherwise, with r = STATE_RADIUS + NAIL_RADIUS + 1, end (0,0) and direction (30,40), d = 50,
    // f = r/50 and x = 0.6r, truncated by the int cast.
    if (d > 0) {
      // radius + margin
      double f = (GraphicsElement.STATE_RADIUS + GraphicsElement.NAIL_RADIUS + 1)/d;
      return (int) (x1 + f*xd);
    } else {
      return x1;
    }
  }

  /**
   * Same computation as getPosX on the y axis and must stay in step with it; in that example y =
   * 0.8r.
   */
  public int getPosY(Element n) {
    Edge e = (Edge) n;
    Element directionPoint = getDirectionPoint(e);
    Element endPoint = getEndPoint(e);

    int x1 = endPoint.getX();
    int y1 = endPoint.getY();
    int x2 = directionPoint.getX();
    int y2 = directionPoint.getY();

    double xd = x2 - x1;
    double yd = y2 - y1;
    double d = Math.sqrt(xd*xd + yd*yd);
    if (d > 0) {
      // radius + margin
      double f = (GraphicsElement.STATE_RADIUS + GraphicsElement.NAIL_RADIUS + 1)/d;
      return (int) (y1 + f*yd);
    } else {
      return y1;
    }
  }

  public void populate(Template template) {
    template.acceptSafe(new AbstractVisitor() {
      public void visitEdge(Edge edge) throws Exception {
        add(edge);
      }
    });
  }

  /**
   * Each lookup must yield a non-null element, since every result is dereferenced directly.
   */
  void register(Element template) {
    Element location = (Element) template.getPropertyValue("#location");
    Element edge = (Element) template.getPropertyValue("#edge");
    Element nail = (Element) edge.getPropertyValue("#nail");

    edge.addListener(edgeListener);
    nail.addListener(nailListener);
    nail.getProperty("x").addListener(nailListener);
    nail.getProperty("y").addListener(nailListener);
    location.getProperty("x").addListener(locationListener);
    location.getProperty("y").addListener(locationListener);
  }

  /**
   * Must find the same elements as register did, or the listeners stay attached.
   */
  void unregister(Element template) {
    Element location = (Element) template.getPropertyValue("#location");
    Element edge = (Element) template.getPropertyValue("#edge");
    Element nail = (Element) edge.getPropertyValue("#nail");

    edge.removeListener(edgeListener);
    nail.removeListener(nailListener);
    nail.getProperty("x").removeListener(nailListener);
    nail.getProperty("y").removeListener(nailListener);
    location.getProperty("x").removeListener(locationListener);
    location.getProperty("y").removeListener(locationListener);
  }
}
