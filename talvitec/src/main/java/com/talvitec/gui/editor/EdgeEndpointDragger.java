/*
 * Drags one end of an existing edge in select mode, either onto a location or into empty space,
 * where the end becomes a nail and then follows the pointer. The constructor records the view
 * entry, its type and its edge. The first drag creates a source or target command on the current
 * template's document, and every later drag feeds that same command. finish commits it, so finish
 * relies on at least one drag having come first.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.SetEndPointCommand;
import com.talvitec.model.core2.SetSourceCommand;
import com.talvitec.model.core2.SetTargetCommand;

import java.awt.geom.Point2D;

final class EdgeEndpointDragger extends Tool {
    private int nailIndex;
    private int endpointType;
    private Edge edge;
    private SetEndPointCommand endPointCommand;
    /**
     * Read once at construction and never updated during the drag.
     */
    private boolean hadNails;
    private PTEditorControl.SelectMode owner;

    EdgeEndpointDragger(final PTEditorControl.SelectMode editorContext, final int index) {
        super(editorContext);
        this.owner = editorContext;
        this.nailIndex = index;
        this.endpointType = editorContext.graph.view.getType(index);
        this.edge = (Edge)editorContext.graph.view.getElement(this.nailIndex);
        this.hadNails = this.edge.getFirst() != null;
    }

    @Override
    final void drag(final Point2D point) {
        if (this.endPointCommand == null) {
            Document document = this.owner.graph.currentTemplate.getDocument();
            Edge draggedEdge = (Edge)this.owner.graph.view.getElement(this.nailIndex);
            // type 8 is the source end of an edge, 9 its target end
            if (this.endpointType == 8) {
                this.endPointCommand = new SetSourceCommand(document, draggedEdge);
            } else {
                this.endPointCommand = new SetTargetCommand(document, draggedEdge);
            }
        }
        // Snapped coordinates serve the hit test, the scrolling and the nail position alike.
        double x = point.getX(), y = point.getY();
        if (this.owner.graph.getSnapToGrid()) {
            x = this.owner.graph.snapValue(x);
            y = this.owner.graph.snapValue(y);
        }
        this.owner.graph.view.scrollUserSpaceRectToVisible(x, y, 0.0D, 0.0D);
        int index = this.owner.graph.view.getEntryAt(x, y, 0);
        if (index > -1) {
            Location location = (Location)this.owner.graph.view.getElement(index);
            // The end is not joined to the location already at the other end of the edge, unless
            // the edge had nails.
            if ((this.endpointType != 8 || this.edge.getTarget() != location) && (this.endpointType != 9 || this.edge.getSource() != location) || this.hadNails) {
                this.endPointCommand.setEndPoint(location);
                // Joining the end can change which view entry shows it, so the index is looked up
                // again by edge and end type for later drags.
                this.nailIndex = this.owner.graph.view.findEntry(this.edge, this.endpointType);
                this.owner.graph.view.setHover(this.nailIndex);
            }
        } else {
            // type 7 is a nail
            if (this.owner.graph.view.getType(this.nailIndex) != 7) {
                Nail nail = this.endPointCommand.convertToNail((int)x, (int)y);
                this.nailIndex = this.owner.graph.view.findEntry(nail, 7);
                this.owner.graph.view.setHover(this.nailIndex);
            } else {
                this.endPointCommand.moveNailTo((int)x, (int)y);
            }
        }
    }

    @Override
    final void finish() {
        this.endPointCommand.commit();
    }
}
