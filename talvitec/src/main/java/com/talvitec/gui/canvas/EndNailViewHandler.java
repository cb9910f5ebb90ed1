/*
 * Supplies the VirtualNailViewHandler base with the edge's target, or its last nail when it has no
 * target, as the end point, and the last nail, or the source when there are no nails, as the
 * direction point.
 */
package com.talvitec.gui.canvas;

import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;

public class EndNailViewHandler extends VirtualNailViewHandler
{
	public EndNailViewHandler( int anOrder )
	{
		super(anOrder);
	}

	protected Element getEndPoint( Edge edge )
	{
		Element target = edge.getTarget();
		return target==null ? edge.getLast() : target;
	}

	protected Element getDirectionPoint( Edge edge )
	{
		Element nail = edge.getLast();
		return nail==null ? edge.getSource() : nail;
	}
}
