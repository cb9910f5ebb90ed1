/*
 * Tool mode for placing a new location. A single press creates a location at the pointer, snapped
 * to the grid when that is enabled, and selects it. Drags move it through the pending
 * InsertElementCommand. Release commits the insert, clears the selection and switches back to the
 * default tool. While a command is pending, isIdle reports false.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.InsertElementCommand;
import com.talvitec.model.core2.Location;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

final class LocationInsertTool extends ControlMode {
  private InsertElementCommand insertCommand;
  private PTEditorControl editor;

  LocationInsertTool(PTEditorControl editor) {
    this.editor = editor;
  }

  @Override
  public final String getId() {
    return PTEditorControl.LOCATION_TOOL;
  }

  @Override
  public final void activate() {
    this.editor.selection.clear();
  }

  @Override
  public final void mousePressed(MouseEvent e, Point2D point) {
    // Only the first click of a sequence starts an insertion; double clicks create nothing.
    if (e.getClickCount() == 1) {
      double x = point.getX();
      double y = point.getY();
      if (this.editor.getSnapToGrid()) {
        x = this.editor.snapValue(x);
        y = this.editor.snapValue(y);
      }

      Location location = this.editor.currentTemplate.createLocation();
      // Coordinates are truncated to int, so 12.7 becomes 12.
      location.setProperty("x", (int)x);
      location.setProperty("y", (int)y);
      this.insertCommand = new InsertElementCommand(this.editor.currentTemplate, null, location);
      this.editor.selection.select(this.editor.view.findEntry(location, 0));
    }

  }

  @Override
  public final void mouseDragged(MouseEvent e, Point2D point) {
    // Drags with no pending insert, such as those after a double click, are ignored.
    if (this.insertCommand != null) {
      double x = point.getX();
      double y = point.getY();
      if (this.editor.getSnapToGrid()) {
        x = this.editor.snapValue(x);
        y = this.editor.snapValue(y);
      }

      this.insertCommand.move((int)x, (int)y);
    }

  }

  @Override
  public final void mouseReleased(MouseEvent e, Point2D point) {
    if (this.insertCommand != null) {
      this.insertCommand.commit();
      this.insertCommand = null;
      this.editor.selection.clear();
      this.editor.selectDefaultTool();
    }

  }

  @Override
  public final boolean isIdle() {
    return this.insertCommand == null;
  }
}
