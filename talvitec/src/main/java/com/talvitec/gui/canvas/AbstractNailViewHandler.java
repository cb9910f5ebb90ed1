/*
 * Base for handlers that show an element as a small circle of NAIL_RADIUS. Subclasses supply the
 * position through getPosX and getPosY and the registration, while this class draws the circle,
 * sizes its registry bounds, hit-tests the mouse against it and marks hover. Entries added through
 * the base add() start hidden.
 */
package com.talvitec.gui.canvas;

import com.talvitec.model.core2.Element;

import java.awt.Color;
import java.awt.Graphics2D;

public abstract class AbstractNailViewHandler extends AbstractViewHandler
{   
	/**
	 * Copied from NAIL_RADIUS when the handler is created, so later changes to that static field
	 * do not reach existing handlers.
	 */
	private final int radius = GraphicsElement.NAIL_RADIUS;
	private final int diameter = 2*GraphicsElement.NAIL_RADIUS;

	public AbstractNailViewHandler( int anOrder )
	{
		super(anOrder);
	}

	private void drawCircle( Graphics2D g, double posX, double posY, int radius, Color color )
	{
		g.setColor(color);
		g.drawArc( (int)(posX-radius), (int)(posY-radius), 2*radius, 2*radius, 0, 360);
	}

	private void fillCircle( Graphics2D g, double posX, double posY, int radius, Color color )
	{
		g.setColor(color);
		g.fillOval( (int)(posX-radius), (int)(posY-radius), 2*radius, 2*radius);
	}

	/**
	 * The box is one pixel wider than the circle on every side; with radius 5 and a nail at
	 * (100,50) it spans (94,44) to (106,56).
	 */
	protected void registerBounds( TemplateViewRegistry registry, Element element, int index )
	{
		double x = getPosX(element) - radius;
		double y = getPosY(element) - radius;
		registry.setBounds(index, x-1, y-1, x+diameter+1, y+diameter+1);
	}

	/**
	 * Fills first and outlines second so the black rim stays on top; getColor may swap the fill
	 * for the selection or hover colour.
	 */
	public void draw( TemplateViewRegistry registry, int index, Graphics2D g )
	{
		Element element = (Element)registry.getElement(index);
		int x = getPosX(element);
		int y = getPosY(element);
		fillCircle( g,  x, y, radius, getColor(registry, index, GraphicsElement.NAIL_FILL_COL) );
		drawCircle( g,  x, y, radius, GraphicsElement.NAIL_COL );
	}

	/**
	 * Compares squared distances, so no square root is needed; a point exactly on the rim counts,
	 * e.g. offset (3,4) with radius 5 gives 25 <= 25.
	 */
	public boolean isTouching( TemplateViewRegistry registry, int index, double _x, double _y )
	{
		Element _nail = (Element)registry.getElement(index);
		double dx = _x - getPosX(_nail);
		double dy = _y - getPosY(_nail);
		return dx*dx + dy*dy <= radius*radius;
	}

	/**
	 * Marks only this entry and repaints it; no related entries are flagged.
	 */
	public void setHover( TemplateViewRegistry registry, int index, boolean hover )
	{
		registry.setHover( index, hover );
		view.repaint(index);
	}

	/**
	 * Overrides the base default, so nails are added invisible.
	 */
	protected boolean isVisibleByDefault()
	{
		return false;
	}

}
