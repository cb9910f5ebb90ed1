/*
 * Draws a new edge with the mouse. A press on a location starts an InsertEdgeCommand anchored at
 * the snapped press point, and moves and drags pull its loose end. A release adds a nail, ends the
 * edge at a free point, or ends it on an accepted location. pendingEdge is the only state and is
 * null while idle. A right press or deactivation cancels the edge, and any release that does not
 * return early clears pendingEdge and switches to the default tool.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.InsertEdgeCommand;
import com.talvitec.model.core2.Location;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

final class SelectTransitionTool extends ControlMode {
    private InsertEdgeCommand pendingEdge;
    private PTEditorControl editor;

    SelectTransitionTool(final PTEditorControl editor) {
        super();
        this.editor = editor;
    }

    @Override
    public final String getId() {
        return PTEditorControl.TRANSITION_TOOL;
    }

    @Override
    public final void activate() {
        // Starting the tool clears the editor's selection.
        this.editor.selection.clear();
    }

    @Override
    public final void deactivate() {
        if (this.pendingEdge != null) {
            this.pendingEdge.cancel();
            this.pendingEdge = null;
        }
    }

    /**
     * Accepts a type 0 entry other than the edge's own source, or that source too once the edge
     * has nails. Example: press on location A and release on A with no nails, and the release
     * returns early with the edge still pending.
     */
    private boolean isValidTarget(final int index) {
        if (index > -1 && this.editor.view.getType(index) == 0) {
            if (this.editor.view.getElement(index) != this.pendingEdge.getSource() || this.pendingEdge.hasNails()) {
                return true;
            }
        }
        return false;
    }

    private void moveEdgeEnd(final Point2D point) {
        // The hit test uses the raw point; only the edge end is moved to the snapped point.
        final int index = this.editor.view.getEntryAt(point.getX(), point.getY(), 0);
        // Only an accepted target is hovered, so the highlight shows where a release would end the
        // edge.
        if (isValidTarget(index)) {
            this.editor.view.setHover(index);
        } else {
            this.editor.view.setHover(-1);
        }
        double x = point.getX();
        double y = point.getY();
        // Coordinates go through snapValue only when snap to grid is on, here and in every other
        // handler.
        if (this.editor.getSnapToGrid()) {
            x = this.editor.snapValue(x);
            y = this.editor.snapValue(y);
        }
        // The int casts truncate, so 12.9 becomes 12.
        this.pendingEdge.move((int)x, (int)y);
    }

    @Override
    public final void mouseMoved(final MouseEvent event, final Point2D point) {
        if (this.pendingEdge == null) {
            final int index = this.editor.view.getEntryAt(point.getX(), point.getY(), 0);
            this.editor.view.setHover(index);
        } else {
            moveEdgeEnd(point);
        }
    }

    @Override
    public final void mousePressed(final MouseEvent event, final Point2D point) {
        // While an edge is pending, a left press does nothing here; the release decides what
        // happens.
        if (this.pendingEdge == null) {
            int index = this.editor.view.getEntryAt(point.getX(), point.getY(), 0);
            if (index > -1) {
                final Location location = (Location)this.editor.view.getElement(index);
                double x = point.getX(), y = point.getY();
                if (this.editor.getSnapToGrid()) {
                    x = this.editor.snapValue(x);
                    y = this.editor.snapValue(y);
                }
                this.pendingEdge = new InsertEdgeCommand(location, (int)x, (int)y);
                this.editor.view.setHover(-1);
            }
        } else if ((event.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
            // the right mouse button abandons the edge being drawn
            this.pendingEdge.cancel();
            this.pendingEdge = null;
            this.editor.selectDefaultTool();
        }
    }

    @Override
    public final void mouseDragged(final MouseEvent event, final Point2D point) {
        // Dragging is handled like moving, so the edge end follows the pointer whether or not a
        // button is held down.
        if (this.pendingEdge != null) {
            moveEdgeEnd(point);
        }
    }

    @Override
    public final void mouseReleased(final MouseEvent event, final Point2D point) {
        if (this.pendingEdge != null) {
            final int index = this.editor.view.getEntryAt(point.getX(), point.getY(), 0);
            boolean finish = this.editor.isCreationTrigger(event);
            double x = point.getX(), y = point.getY();
            if (this.editor.getSnapToGrid()) {
                x = this.editor.snapValue(x);
                y = this.editor.snapValue(y);
            }
            // A release off any location adds a nail, unless isCreationTrigger reports a finishing event,
            // which ends the edge at that point. A hit that fails isValidTarget returns early and
            // keeps the edge pending.
            if (index == -1 && !finish) {
                this.pendingEdge.addNail((int)x, (int)y);
            } else if (index == -1 && finish) {
                this.pendingEdge.commit((int)x, (int)y);
            } else if (isValidTarget(index)) {
                this.pendingEdge.commit((Location)this.editor.view.getElement(index));
            } else {
                return;
            }
            this.pendingEdge = null;
            this.editor.selectDefaultTool();
        }
    }

    @Override
    public final boolean isIdle() {
        if (this.pendingEdge == null) {
            return true;
        }
        return false;
    }
}
