/*
 * Base for control-panel modes: each gives an id and an idle flag, and receives activation, action
 * and mouse events, the mouse ones with a Point2D position.
 */
package com.talvitec.gui.editor;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Defines default behavior of the tabs (modes) in the control panel.
 */
public abstract class ControlMode {

  public abstract String getId();
  public abstract boolean isIdle();

  /**
   * Empty defaults let a mode override only the events it handles.
   */
  public void activate() {}
  public void deactivate() {}
  public void actionPerformed(ActionEvent e) {}

  public void mouseMoved(MouseEvent e, Point2D pos) {}
  public void mouseExited(MouseEvent e, Point2D pos) {}
  public void mousePressed(MouseEvent e, Point2D pos) {}
  public void mouseDragged(MouseEvent e, Point2D pos) {}
  public void mouseReleased(MouseEvent e, Point2D pos) {}
  public void mouseClicked(MouseEvent e, Point2D pos) {}
  public void mouseEntered(MouseEvent e, Point2D pos) {}
}
