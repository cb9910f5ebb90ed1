package com.talvitec.gui.editor;

import com.talvitec.gui.canvas.TransitionPointEnumeration;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.InsertElementCommand;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Node;

import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * This class provides a mechanism to add a new <tt>Nail</tt> to an
 * <tt>Edge</tt> of a graph by a single click and drag.
 */
final class NailTool extends ControlMode
{
    /** Command to insert nail in model (null when no insertion is active) */
    private InsertElementCommand insertCommand;

    /** Segments of the current edge (non null) */
    private TransitionPointEnumeration segments = new TransitionPointEnumeration();

    /** Graph editor (non null) */
    private PTEditorControl editor;

    /**
     * Creates a new <tt>NailTool</tt> to add a new <tt>Nail</tt> to an
     * <tt>Edge</tt> of the given <tt>PTEditorControl</tt>.
     *
     * @param editor the editor (!= null).
     */
    public NailTool(PTEditorControl editor)
    {
        this.editor = editor;

        // Make sure no selected elements remains
        editor.selection.clear();
    }

    /**
     * {@inheritDoc}
     */
    public void activate()
    {
        // Make sure no selected elements remains
        editor.selection.clear();
    }

    /**
     * {@inheritDoc}
     */
    public String getId()
    {
        return PTEditorControl.NAIL_TOOL;
    }

    /**
     * Invoked when the mouse has been moved on the graph
     * editor. Highlights the edge under the point.
     *
     * @param point the point on the <tt>PTEditorControl</tt>.
     */
    public void mouseMoved(MouseEvent event, Point2D point)
    {
        // Highlight the edge under the cursor
        int index = editor.view.getEntryAt(point.getX(), point.getY(), 3);
        // Moving only highlights; the model changes no earlier than a press.
        editor.view.setHover(index);
    }

    /**
     * {@inheritDoc}
     */
    public void mousePressed(MouseEvent event, Point2D point)
    {
        int index = editor.view.getEntryAt(point.getX(), point.getY(), 3);
        // Double clicks and clicks off any edge are ignored and leave no insertion pending.
        if (index == -1 || event.getClickCount() > 1)
            return;

        // Snap to grid if enabled
        double x = point.getX();
        double y = point.getY();
        if (editor.getSnapToGrid()) {
            x = editor.snapValue(x);
            y = editor.snapValue(y);
        }

        // Find out between which nails the new nail should be inserted
        Edge edge = (Edge)editor.view.getElement(index);
        Node before = null;
        {
            // The hit test uses the raw cursor, not the snapped point, so it matches the segment
            // actually clicked. The snapped values only place the nail.
            double cX = point.getX(); // cursor(x,y)
            double cY = point.getY();
            segments.reset(edge);
            Point2D p1 = segments.nextElement(), p2;
            while (true) {
                if (!segments.hasMoreElements()) {
                    // With assertions disabled, a miss falls back to before = null.
                    assert false : "Point touches no segment";
                    before = null;
                    break;
                }
                p2 = segments.nextElement();
                double d = Line2D.ptSegDistSq(p1.getX(), p1.getY(),
                                              p2.getX(), p2.getY(), cX, cY);
                // 9.0 is a squared distance, so the cursor must be within 3 units of the segment.
                if (d <= 9.0)
                    break;
                p1 = p2;
                // before stays null for the first segment. It becomes edge.getFirst() for the
                // second segment and moves one getNext() further for each later one.
                if (before == null)
                    before = edge.getFirst();
                else
                    before = before.getNext();
            }
        }

        // Create nail
        Nail nail = edge.createNail();
        nail.setProperty("x", (int)x);
        nail.setProperty("y", (int)y);
        // Only prepared here: drag moves it and release commits it.
        insertCommand = new InsertElementCommand(edge, before, nail);

        // Kind 7 is the editor's entry type for nails.
        editor.selection.select(editor.view.findEntry(nail, 7));
    }

    /**
     * {@inheritDoc}
     */
    public void mouseDragged(MouseEvent event, Point2D point)
    {
        // Ignores drags that did not follow a successful click.
        if (insertCommand == null)
            return;

        // Snap to grid if enabled
        double x = point.getX();
        double y = point.getY();
        if (editor.getSnapToGrid()) {
            x = editor.snapValue(x);
            y = editor.snapValue(y);
        }

        insertCommand.move((int)x, (int)y);
    }

    /**
     * {@inheritDoc}
     */
    public void mouseReleased(MouseEvent event, Point2D point)
    {
        if (insertCommand != null) {

            // Commit command to model
            insertCommand.commit();
            // Clearing the command returns the tool to idle, as isIdle reports.
            insertCommand = null;

            // Reset selection and tool
            editor.selection.clear();
            // Highlights whatever lies under the release point.
            editor.view.setHover(editor.view.getEntryAt(point.getX(),
                                                        point.getY(),
                                                        7));
            editor.selectDefaultTool();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isIdle()
    {
        // True exactly while no inserted nail is pending.
        if (insertCommand == null)
            return true;

        return false;
    }
}
