/*
 * Highlight layer for a jEdit text area that underlines ParseError ranges in red. It also returns
 * an error's message as the tooltip when the mouse is inside that error's range. init must run
 * before setHighlights or any painting, because it stores the text area, the next highlight in the
 * chain and the line height. Painting always continues to the next highlight. Tooltips fall back
 * to it when no error matches.
 */
package com.talvitec.gui.editor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import org.syntax.jedit.JEditTextArea;
import org.syntax.jedit.TextAreaPainter;

import com.talvitec.syntax.core.ParseError;

final class ErrorHighlight implements TextAreaPainter.Highlight {
  private JEditTextArea textArea;
  private TextAreaPainter.Highlight delegate;
  private Vector highlights;
  private int lineHeight;

  public final void init(JEditTextArea t, TextAreaPainter.Highlight next) {
    textArea = t;
    delegate = next;
    TextAreaPainter p = textArea.getPainter();
    lineHeight = p.getFontMetrics().getHeight();
  }

  public final void setHighlights(Vector newHighlights) {
    // The area is repainted only when errors were or will be shown, so replacing null with null
    // does nothing.
    if ((highlights != null) || (newHighlights != null)) {
      highlights = newHighlights;
      textArea.repaint();
    }
  }

  public final void paintHighlight(Graphics g, int i, int y) {
    if (highlights != null) {
      int lineStart = textArea.getLineStartOffset(i);
      int lineEnd = textArea.getLineEndOffset(i);

      for(Iterator iterator = highlights.iterator(); iterator.hasNext();) {
        ParseError error = (ParseError)iterator.next();

        // An error is drawn on line i when its range overlaps the line's offsets. For example, a
        // line spanning 40 to 60 and an error from 55 to 70 give columns 15 to 20.
        if ((error.end() >= lineStart) && (error.begin() <= lineEnd)) {
          int start = Math.max(lineStart, error.begin()) - lineStart;
          int end = Math.min(lineEnd, error.end()) - lineStart;
          int startX = textArea.offsetToX(i, start);
          int endX = textArea.offsetToX(i, end);

          g.setColor(Color.RED);
          // The underline sits one line height below the y passed in for the line.
          g.drawLine(startX, y + lineHeight, endX, y + lineHeight);
        }
      }
    }

    if (delegate != null) {
      delegate.paintHighlight(g, i, y);
    }
  }

  public final String getToolTipText(MouseEvent evt) {
    if (highlights != null) {
      int offset = textArea.xyToOffset(evt.getX(), evt.getY());

      for(Iterator i = highlights.iterator(); i.hasNext();) {
        ParseError error = (ParseError)i.next();

        // The first error whose range contains the offset wins, with both ends inclusive.
        if ((error.begin() <= offset) && (offset <= error.end())) {
          return error.getMessage();
        }
      }
    }

    if (delegate != null) {
      return delegate.getToolTipText(evt);
    } else {
      return null;
    }
  }
}
