package com.talvitec.gui.editor;

import com.talvitec.model.core2.InsertElementCommand;
import com.talvitec.model.core2.Location;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Places a new location on press, moves it while dragging, and commits the insertion on release.
 */
final class LocationInsertTool extends EditorTool {
  private InsertElementCommand insertCommand;
  private GraphEditor editor;

  LocationInsertTool(GraphEditor editor) {
    this.editor = editor;
  }

  @Override
  public final String getToolName() {
    return "select-location-tool";
  }

  @Override
  public final void reset() {
    EditorSelection.access$000(this.editor.selection);
  }

  @Override
  public final void mousePressed(MouseEvent e, Point2D point) {
    // Only a single click starts an insertion; later clicks of a multi-click are ignored.
    if (e.getClickCount() == 1) {
      double x = point.getX();
      double y = point.getY();
      if (this.editor.isSnapToGrid()) {
        x = GraphEditor.access$400(this.editor, x);
        y = GraphEditor.access$400(this.editor, y);
      }

      this.editor.template.getDocument();
      Location location = this.editor.template.createLocation();
      location.setProperty("x", (int)x);
      location.setProperty("y", (int)y);
      // The command is built but not committed until release, so dragging only moves the pending
      // location.
      this.insertCommand = new InsertElementCommand(this.editor.template, null, location);
      this.editor.selection.select(this.editor.elementTable.addLocation(location, 0));
    }

  }

  @Override
  public final void mouseDragged(MouseEvent e, Point2D point) {
    if (this.insertCommand != null) {
      double x = point.getX();
      double y = point.getY();
      if (this.editor.isSnapToGrid()) {
        x = GraphEditor.access$400(this.editor, x);
        y = GraphEditor.access$400(this.editor, y);
      }

      this.insertCommand.move((int)x, (int)y);
    }

  }

  @Override
  public final void mouseReleased(MouseEvent e, Point2D point) {
    if (this.insertCommand != null) {
      this.insertCommand.commit();
      // Clearing the command returns the tool to idle, as isIdle reports.
      this.insertCommand = null;
      EditorSelection.access$000(this.editor.selection);
      this.editor.refresh();
    }

  }

  @Override
  public final boolean isIdle() {
    return this.insertCommand == null;
  }
}
