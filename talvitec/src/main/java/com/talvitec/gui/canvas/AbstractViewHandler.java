/*
 * Common base for handlers that mirror model elements as entries in the TemplateViewRegistry of a
 * TemplateView. register stores the view and type id and passes the document's "#template" element
 * to the subclass, which attaches listeners that call add, remove and update. Those calls look up
 * the registry for the element's template, keep the entry and its bounds in step, and ask the view
 * to repaint. register must run before any of them, because view and type are only set there;
 * subclasses supply drawing, hit testing, hover and bounds.
 */
package com.talvitec.gui.canvas;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * AbstractViewHandler defines methods that are shared among the
 * implementations of TemplateViewHandler.
 */
public abstract class AbstractViewHandler implements TemplateViewHandler
{
	/**
	 * The view with which this handler is associated.
	 */
	protected TemplateView view;

	/**
	 * The type id assigned to this handler.
	 */
	protected int type;

	/**
	 * A number defining the draw order among multiple handlers.
	 */
	protected int order;

	public AbstractViewHandler( int anOrder )
	{
		order = anOrder;
	}

	/**
	 * An absent property counts as false; a value that is not a Boolean throws ClassCastException.
	 */
	protected boolean hasFlag( Element element, String flag )
	{
		Object o = element.getPropertyValue(flag);
		return o != null && ((Boolean)o).booleanValue();
	}

	/**
	 * The element's "color" property must be a Color if set. Hover-related returns a brighter copy
	 * of whichever base colour won, so an element with its own colour brightens that colour rather
	 * than the given one.
	 */
	protected Color getColor( TemplateViewRegistry registry, int index, Color col )
	{
		// Precedence is selected, then hover-related, then hover, then the element's own colour
		// when set, then the given colour.
		Color own = (Color)((Element)registry.getElement(index)).getPropertyValue("color");
		if( own != null )
			col = own;
		if( registry.isSelected(index) )
			return GraphicsElement.SELECTED_COL;
		if( registry.isHoverRelated(index) )
			return col.brighter();
		if( registry.isHover(index) )
			return GraphicsElement.MOUSE_OVER_COL;
		return col;
	}

	protected boolean isVisibleByDefault()
	{
		return true;
	}

	/**
	 * Elements with no registry, such as a null element or a template the view has no registry
	 * for, are ignored. Bounds are computed for the freshly returned index before visibility is
	 * set.
	 */
	protected void add( Element element )
	{
		TemplateViewRegistry registry = getRegistry(element);
		if ( registry != null )
		{
			// Add view
			int index = registry.addEntry(element, type, order);
			registerBounds(registry, element, index);
			registry.setVisible(index,isVisibleByDefault());
			view.repaint(index);
		}
	}

	/**
	 * If the entry being removed is the hovered one, the view's hover is cleared to -1 first so it
	 * does not keep the removed index. The repaint is requested while the entry still exists.
	 */
	protected void remove( Element element )
	{
		TemplateViewRegistry registry = getRegistry(element);
		if ( registry != null )
		{
			// Remove view
			int idx = registry.getIndex( element, type );
			if ( idx > -1 )
			{
				if ( registry.isHover(idx) )
				{
					view.setHover(-1);
				}
				view.repaint(idx);
				registry.removeEntry(idx);
			}
		}
	}

	/**
	 * The repaint before the bounds change and the one after it cover both the old and the new
	 * area. updateSize follows because the new bounds may reach further.
	 */
	protected void update( Element element )
	{
		TemplateViewRegistry registry = getRegistry(element);
		if ( registry != null )
		{
			// Update view
			int index = registry.getIndex(element, type);
			if (index > -1) {
				view.repaint(index);
				registerBounds(registry, element, index);
				view.repaint(index);
				view.updateSize();
			}
		}
	}

	/**
	 * aType lets one handler flag entries owned by other handlers, for example an edge marking its
	 * labels. A missing entry (index -1) is skipped.
	 */
	protected void hoverRelated( int aType, Element anElement, boolean value )
	{
		TemplateViewRegistry registry = getRegistry(anElement);
		if ( registry != null )
		{
			int idx = registry.getIndex( anElement, aType );
			if ( idx > -1 )
			{
				registry.setHoverRelated( idx, value );
				view.repaint(idx);
			}
		}
	}
	
	/**
	 * Returning null for a null element is what makes add, remove, update and hoverRelated do
	 * nothing in that case.
	 */
	protected TemplateViewRegistry getRegistry(Element element) {
		return element != null ? view.getRegistry(element.getTemplate()) : null;
	}

	protected int getPosX( Element element )
	{
		return element.getX();
	}

	protected int getPosY( Element element )
	{
		return element.getY();
	}

	/**
	 * Sets view and type, which every other method here relies on, and only then lets the subclass
	 * attach listeners.
	 */
	public void register( TemplateView aView, int aType, Document document )
	{
		view = aView;
		type = aType;
		register((Element)document.getPropertyValue("#template"));
	}
	
	public void unregister( Document document )
	{
		unregister((Element)document.getPropertyValue("#template"));
	}
	
	abstract void register( Element template );

	abstract void unregister( Element template );
	
	abstract public void draw( TemplateViewRegistry registry, int index, Graphics2D g );

	abstract public boolean isTouching( TemplateViewRegistry registry, int index, double x, double y );

	abstract public void setHover( TemplateViewRegistry registry, int index, boolean hover );

	abstract void registerBounds( TemplateViewRegistry registry, Element element, int index );
}
