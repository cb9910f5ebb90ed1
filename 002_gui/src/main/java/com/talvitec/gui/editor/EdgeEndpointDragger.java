package com.talvitec.gui.editor;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.SetEndPointCommand;
import com.talvitec.model.core2.SetSourceCommand;
import com.talvitec.model.core2.SetTargetCommand;

import java.awt.geom.Point2D;

/**
 * Drags one end of an existing edge onto another location, or into empty space, where that end
 * becomes a nail.
 */
final class EdgeEndpointDragger extends Tool {
    private int nailIndex;
    private int endpointType;
    private Edge edge;
    private SetEndPointCommand endPointCommand;
    private boolean wasConnected;
    private EditorContext owner;

    EdgeEndpointDragger(final EditorContext editorContext, final int index) {
        super(editorContext);
        this.owner = editorContext;
        this.nailIndex = index;
        this.endpointType = editorContext.editor.view.typeAt(index);
        this.edge = (Edge)editorContext.editor.view.elementAt(this.nailIndex);
        // Recorded once, when the drag begins. It later decides whether the end may join the
        // location at the edge's other end.
        this.wasConnected = this.edge.getFirst() != null;
    }

    @Override
    final void drag(final Point2D point) {
        // The command is created on the first drag and reused for the rest of it.
        if (this.endPointCommand == null) {
            Document document = this.owner.editor.documentModel.getDocument();
            Edge draggedEdge = (Edge)this.owner.editor.view.elementAt(this.nailIndex);
            // type 9 is the source end of an edge, 10 its target end
            if (this.endpointType == 9) {
                this.endPointCommand = new SetSourceCommand(document, draggedEdge);
            } else {
                this.endPointCommand = new SetTargetCommand(document, draggedEdge);
            }
        }
        double x = point.getX(), y = point.getY();
        if (this.owner.editor.isSnapToGrid()) {
            x = GraphEditor.access$400(this.owner.editor, x);
            y = GraphEditor.access$400(this.owner.editor, y);
        }
        this.owner.editor.view.setDragPosition(x, y, 0.0D, 0.0D);
        int index;
        if ((index = this.owner.editor.view.hitTest(x, y, 0)) > -1) {
            Location location = (Location)this.owner.editor.view.elementAt(index);
            // The end is not joined to the location already at the other end of the edge, unless
            // wasConnected was set.
            if ((this.endpointType != 9 || this.edge.getTarget() != location) && (this.endpointType != 10 || this.edge.getSource() != location) || this.wasConnected) {
                this.endPointCommand.setEndPoint(location);
                // Looked up again because setEndPoint changes which view element stands for this
                // end.
                this.nailIndex = this.owner.editor.view.indexOf(this.edge, this.endpointType);
                this.owner.editor.view.setHighlighted(this.nailIndex);
            }
        } else {
            // type 8 is a nail
            if (this.owner.editor.view.typeAt(this.nailIndex) != 8) {
                Nail nail = this.endPointCommand.convertToNail((int)x, (int)y);
                this.nailIndex = this.owner.editor.view.indexOf(nail, 8);
                this.owner.editor.view.setHighlighted(this.nailIndex);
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
