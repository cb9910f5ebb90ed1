/*
 * Keeps one registry entry per edge and draws each edge as a path from its first point through its
 * nails to its last, rounded at every bend and ending in an open arrowhead. Three listeners,
 * attached by register to the elements stored under "#edge", "#nail" and "#location", turn model
 * changes into add, remove or update calls. A location move triggers a scan of the whole template
 * for the edges that touch it. draw, isTouching and registerBounds all reset and walk the single
 * shared points enumeration. setHover also flags the edge's guard, synchronisation, assignment and
 * nail entries as hover-related.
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

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * EdgeViewHandler implements edge view handling for TemplateView.
 */
public class EdgeViewHandler extends AbstractViewHandler
{
	/**
	 * With ARROW_LENGTH 10 and ARROW_ANGLE of 15 degrees, arrow_height is about 2.59 (half the
	 * barb spread) and arrow_base about 9.66 (the distance back from the tip). Both are fixed at
	 * construction.
	 */
	private double arrow_height;
	private double arrow_base;
	/**
	 * Shared by draw, isTouching and registerBounds; each calls reset before walking it.
	 */
	private TransitionPointEnumeration points;

	/**
	 * Type ids of entries owned by other handlers; setHover uses the guard, sync, assignment and
	 * nail ones.
	 */
	private int syncType;
	private int guardType;
	private int assignmentType;
	private int startType;
	private int endType;
	private int nailType;

	public EdgeViewHandler(int anOrder, int aSyncType, int aGuardType, int anAssignmentType, int aStartType, int anEndType, int aNailType )
	{
		super(anOrder);
		arrow_height = GraphicsElement.ARROW_LENGTH*Math.sin(GraphicsElement.ARROW_ANGLE);
		arrow_base = GraphicsElement.ARROW_LENGTH*Math.cos(GraphicsElement.ARROW_ANGLE);
		points = new TransitionPointEnumeration();

		syncType = aSyncType;
		guardType = aGuardType;
		assignmentType = anAssignmentType;
		startType = aStartType;
		endType = anEndType;
		nailType = aNailType;
	}
	
	/**
	 * Adds an entry for every edge already in the template; the listeners only catch changes made
	 * afterwards.
	 */
	public void populate(Template template) {
		template.acceptSafe(new AbstractVisitor() {
			public void visitEdge(Edge edge) throws Exception {
				add( edge );
			}
		});
	}

	/**
	 * The event listener responsible for treating insertions and removals
	 * of edges within the current template.
	 */
	protected EventListener edgeListener = new AbstractEventListener() {
        public void afterInsertion( Node template, Node edge ) {
			add( edge );
		}

		public void beforeRemoval( Node template, Node edge ) {
			remove( edge );
		}

		public void edgeSourceChanged( Edge edge, Location oldSource, Location newSource ) {
			update( edge );
		}

		public void edgeTargetChanged( Edge edge, Location oldTarget, Location newTarget ) {
			update( edge );
		}
	};

	/**
	 * The event listener responsible for treating insertions, removals,
	 * and changes to the edge nails within the current template.
	 */
	protected EventListener nailListener = new AbstractEventListener() {
		// The source is a nail's "x" or "y" property, so the property's parent is the nail and the
		// nail's parent is the edge. Any nail move, insertion or removal refreshes the whole edge.
		public void propertyChanged( Property source, String propertyName, Object oldVal, Object newVal ) {
			Element edge = source.getParent().getParent();
			update( edge );
		}

		public void afterInsertion( Node edge, Node nail ) {
			update( edge );
		}

		public void beforeRemoval( Node edge, Node nail ) {
			update( edge );
		}
	};

	/**
	 * The event listener responsible for treating changes to the locations
	 * of the current template.
	 */
	protected EventListener locationListener = new AbstractEventListener() {
        // Set in propertyChanged before the traversal so the visitor knows which location moved.
        protected Element location;
		protected Visitor visitor = new AbstractVisitor() {
			public void visitEdge( Edge edge ) {
				// Compares by identity, so only edges whose source or target is this very location
				// are updated.
				if ( edge.getSource() == location || edge.getTarget() == location )
				{
					update( edge );
				}
			}
		};
		public void propertyChanged( Property source, String propertyName, Object oldVal, Object newVal ) {
			location = (Element)source.getParent();
			location.getTemplate().acceptSafe(visitor);
		}
	};

	/**
	 * Only the "x" and "y" properties of nails and locations are listened to, so changes to other
	 * properties do not refresh edges.
	 */
	void register( Element template )
	{
		Element edge = (Element)template.getPropertyValue("#edge");
		edge.addListener(edgeListener);

		Element nail = (Element)edge.getPropertyValue("#nail");
		nail.addListener(nailListener);
		nail.getProperty("x").addListener(nailListener);
		nail.getProperty("y").addListener(nailListener);

		Element location = (Element)template.getPropertyValue("#location");
		location.getProperty("x").addListener(locationListener);
		location.getProperty("y").addListener(locationListener);
	}

	void unregister( Element template )
	{
		Element edge = (Element)template.getPropertyValue("#edge");
		edge.removeListener(edgeListener);

		Element nail = (Element)edge.getPropertyValue("#nail");
		nail.removeListener(nailListener);
		nail.getProperty("x").removeListener(nailListener);
		nail.getProperty("y").removeListener(nailListener);

		Element location = (Element)template.getPropertyValue("#location");
		location.getProperty("x").removeListener(locationListener);
		location.getProperty("y").removeListener(locationListener);
	}


	/**
	 * Returns false here; draw switches to EMPH_COL whenever it returns true.
	 */
	public boolean isEmphasized( Element edge )
	{
		return false;
	}

	private Stroke stroke = new BasicStroke(1.f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_BEVEL);
	private GeneralPath path = new GeneralPath();

	/**
	 * Needs at least two points. Each bend is drawn as a straight run to 10 px before the bend,
	 * then a quadratic curve through the bend to a point at most 10 px, or halfway, along the next
	 * segment.
	 */
	public void draw( TemplateViewRegistry registry, int index, Graphics2D g  )
	{
		double xd1,xd2;
		double yd1,yd2;

		Edge edge = (Edge)registry.getElement(index);
		points.reset(edge);
		path.reset();

		Point2D prev = points.nextElement();
		Point2D pos = points.nextElement();

		path.moveTo((float)prev.getX(),(float)prev.getY());

		while( points.hasMoreElements() )
		{
			Point2D next = points.nextElement();

			xd1 = prev.getX() - pos.getX();
			yd1 = prev.getY() - pos.getY();

			xd2 = next.getX() - pos.getX();
			yd2 = next.getY() - pos.getY();

			double d1 = Math.sqrt((xd1*xd1)+(yd1*yd1));
			double d2 = Math.sqrt((xd2*xd2)+(yd2*yd2));

			if( d2>0 )
			{
				// If the previous segment is shorter than 10, no straight run is added and the
				// curve starts from wherever the path currently ends.
				if( d1>=10 )
				{
					xd1 = 10*xd1/d1;
					yd1 = 10*yd1/d1;
					path.lineTo((float)(pos.getX()+xd1),(float)(pos.getY()+yd1));
				}

				// Example: a bend at (100,0) with the next point at (100,8) gives d2=8 and
				// min(4,10)=4, so the curve ends at (100,4).
				xd2 = Math.min( d2/2, 10) * xd2/d2;
				yd2 = Math.min( d2/2, 10) * yd2/d2;
				path.quadTo((float)pos.getX(),(float)pos.getY(),(float)(pos.getX()+xd2),(float)(pos.getY()+yd2));
				// Moves pos to the curve's end so the next iteration measures its incoming segment
				// from there.
				pos.setLocation(pos.getX()+xd2,pos.getY()+yd2);
			}
			else
				path.lineTo((float)pos.getX(),(float)pos.getY());

			prev = pos;
			pos = next;
		}
		path.lineTo((float)pos.getX(),(float)pos.getY());

		// A unit vector pointing back from the end point along the last segment gives the arrow
		// direction; zero length draws no arrow.
		double xd = prev.getX()-pos.getX();
		double yd = prev.getY()-pos.getY();
		double d = Math.sqrt((xd*xd) + (yd*yd));

		if( d > 0 )
		{
			xd/= d;
			yd/= d;

			double x = pos.getX()+arrow_base*xd;
			double y = pos.getY()+arrow_base*yd;

			// The barb offset is rounded to whole pixels.
			xd = Math.round(xd*arrow_height);
			yd = Math.round(yd*arrow_height);

			// These simplify to (x+yd, y-xd) and (x-yd, y+xd), the barbs on either side of the
			// shaft. Example: end (0,0) with the previous point at (20,0) puts the barbs at
			// (9.66,-3) and (9.66,3).
			path.moveTo((float)(x-yd+2*yd),(float)(y+xd-2*xd));
			path.lineTo((float)pos.getX(),(float)pos.getY());
			path.lineTo((float)(x+yd-2*yd),(float)(y-xd+2*xd));
		}

		// The caller's stroke is restored after drawing.
		Stroke oldStroke = g.getStroke();
		g.setStroke(stroke);
		// Hover-related red outranks emphasis, which outranks the normal getColor choice.
		if( registry.isHoverRelated(index) )
			g.setColor(GraphicsElement.MOUSE_OVER_REL_COL);
		else 
		if( isEmphasized(edge) )
			g.setColor(GraphicsElement.EMPH_COL);
		else
			g.setColor( getColor(registry, index, GraphicsElement.TRANS_COL) );

		g.draw(path);
		g.setStroke(oldStroke);
	}

	/**
	 * Tests each straight segment between consecutive points against a squared limit of 9,
	 * ignoring the rounded corners and the arrowhead. Needs at least two points.
	 */
	public boolean isTouching( TemplateViewRegistry registry, int index, double _x, double _y )
	{
		double dist, limit;

		limit = GraphicsElement.TRANS_TOUCH_DISTANCE*GraphicsElement.TRANS_TOUCH_DISTANCE;
		points.reset((Edge)registry.getElement(index));

		Point2D p1 = points.nextElement();
		do {
			Point2D p2 = points.nextElement();
			dist = Line2D.ptSegDistSq(p1.getX(), p1.getY(), p2.getX(), p2.getY(), _x, _y);
			if (dist <= limit) {
				return true;
			}
			p1 = p2;
		} while (points.hasMoreElements());

		return false;
	}

	public void setHover( TemplateViewRegistry registry, int id, boolean hover )
	{
		Edge edge = (Edge)registry.getElement(id);

		// hoverRelated ignores a null element or one that has no entry of the given type.
		hoverRelated(guardType, edge.getLocalProperty("guard"), hover);
		hoverRelated(syncType, edge.getLocalProperty("synchronisation"), hover);
		hoverRelated(assignmentType, edge.getLocalProperty("assignment"), hover);
		// Nails are the edge's child nodes, walked in order.
		for (Node nail = edge.getFirst(); nail != null; nail = nail.getNext()) {
			hoverRelated(nailType, nail, hover);
		}

		registry.setHover( id, hover );
		view.repaint(id);
	}

	/**
	 * A box around every point plus both arrow barbs, computed here without the rounding used in
	 * draw.
	 */
	protected void registerBounds( TemplateViewRegistry registry, Element element, int index )
	{
		points.reset((Edge)element);
		
		double x,y,xd,yd,d;
		double x1,x2,y1,y2;
		Point2D pos = points.nextElement();
		x1 = x2 = pos.getX();
		y1 = y2 = pos.getY();
		do {
			x = pos.getX();
			y = pos.getY();
			pos = points.nextElement();

			x1 = Math.min( x1, pos.getX() );
			y1 = Math.min( y1, pos.getY() );
			x2 = Math.max( x2, pos.getX() );
			y2 = Math.max( y2, pos.getY() );
		} while (points.hasMoreElements());
		
		// After the loop, x and y hold the second-to-last point, giving the same arrow direction
		// as draw.
		xd = x - pos.getX();
		yd = y - pos.getY();
		d = Math.sqrt((xd*xd)+(yd*yd));

		if (d > 0)
		{
			xd /= d;
			yd /= d;

			x = pos.getX() + arrow_base*xd;
			y = pos.getY() + arrow_base*yd;

			xd *= arrow_height;
			yd *= arrow_height;

			// The first barb is (x+yd, y-xd); subtracting 2*yd and adding 2*xd then reaches the
			// opposite barb.
			x += yd;
			y -= xd;

			x1 = Math.min( x1, x );
			y1 = Math.min( y1, y );
			x2 = Math.max( x2, x );
			y2 = Math.max( y2, y );

			x -= 2*yd;
			y += 2*xd;

			x1 = Math.min( x1, x );
			y1 = Math.min( y1, y );
			x2 = Math.max( x2, x );
			y2 = Math.max( y2, y );
		}
		// Pads one pixel on the low sides and three on the high sides.
		registry.setBounds(index, x1-1, y1-1, x2+3, y2+3);
	}
}
