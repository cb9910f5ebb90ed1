/*
 * Drags every selected view entry that has both x and y properties, keeping the grabbed element at
 * its grip offset under the pointer. The first drag collects those elements into one
 * TranslationCommand, each drag moves it by the grabbed element's change in position, and finish
 * commits it, so the command exists only after a first drag.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.TranslationCommand;

import java.awt.geom.Point2D;
import java.util.Vector;

final class MoveSelectionTool extends Tool {

    private PTEditorControl.SelectMode editor;
    private Element element; // Element being dragged
    private double offsetX; // Grip offset from origin
    private double offsetY;
    private TranslationCommand translation;

    MoveSelectionTool(PTEditorControl.SelectMode context, int index, Point2D point) {
        super(context);
        this.editor = context;
        element = (Element) context.graph.view.getElement(index);
        // Grip offset: pressing at (105, 42) on an element at (100, 40) gives offsets of 5 and 2.
        offsetX = point.getX() - ((Integer) element.getPropertyValue("x")).intValue();
        offsetY = point.getY() - ((Integer) element.getPropertyValue("y")).intValue();
    }

    final void drag(Point2D point) {
        if (translation == null) {
            Document document = editor.graph.currentTemplate.getDocument();
            Vector nodes = new Vector();
            int size = editor.graph.view.getEntryCount();
            for (int i = 0; i < size; i++) {
                Element element = (Element) editor.graph.view.getElement(i);
                if (editor.graph.selection.get(i) && element.getPropertyValue("x") != null
                        && element.getPropertyValue("y") != null) {
                    nodes.add(element);
                }
            }
            translation = new TranslationCommand(document, nodes);
        }

        double x = point.getX() - offsetX;
        double y = point.getY() - offsetY;

        // When snapping is on, each snapped coordinate is also cut to a whole number.
        if (editor.graph.getSnapToGrid()) {
          x = this.editor.graph.snapValue(x);
          x = (int) x;
          y = this.editor.graph.snapValue(y);
          y = (int) y;
        }

        // Modify view
        this.editor.graph.view.scrollUserSpaceRectToVisible(x, y, 0, 0);

        // Modify model
        int deltaX = (int) x - ((Integer) element.getPropertyValue("x")).intValue();
        int deltaY = (int) y - ((Integer) element.getPropertyValue("y")).intValue();
        // Deltas are taken from the grabbed element's current x and y: a target of (120, 40) with
        // the element at (110, 40) moves by 10 and 0, and no change skips the move.
        if (deltaX == 0 && deltaY == 0) return;

        translation.move(deltaX, deltaY);
    }

    final void finish() {
        translation.commit();
    }
}
