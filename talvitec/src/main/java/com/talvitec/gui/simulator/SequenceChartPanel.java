/*
 * Draws a message sequence chart from log.model, a list whose even indices hold SystemState
 * objects and odd indices hold Transition objects, one per row of JMSCLog.logEventHeight pixels,
 * with one column per process of the log's system. paintComponent runs computeLayout lazily to
 * size the columns from font metrics. It then paints hover and selection shading, state boxes,
 * downward arrows into participating processes and horizontal message arrows for transitions with
 * several edges. Mouse and key handlers map pixel rows to model indices, keep selectedIndex and
 * hoverIndex, and pass selection changes to log.selection.
 */
package com.talvitec.gui.simulator;

import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemLocation;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.Transition;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Component for drawing the body of a message sequence chart.
 */
public final class SequenceChartPanel extends JComponent implements
        FocusListener, KeyListener, MouseListener, MouseMotionListener,
        Scrollable {

    /**
     * Full-row fill of the hovered row; pressedBackground is drawn over it, 2 pixels in from top
     * and bottom, while pressed is true.
     */
    private static final Color hoverBackground = new Color(230, 230, 230);

    private static final Color pressedBackground = new Color(240, 240, 240);

    /**
     * Fill of the selected row, inset like the pressed shade; focusBorderColor outlines it only
     * while the panel has focus.
     */
    private static final Color selectedRowColor = new Color(0xb9, 0xc2, 0xe2);

    private static final Color focusBorderColor = new Color(0xa5, 0xae, 0xce);

    /**
     * State box fills: the active colours are for processes owning an edge of the entering
     * transition, the inactive ones for boxes shown only because their row is hovered, and the
     * highlight variants apply when log.isTail holds for the entering transition.
     */
    private static final Color inactiveHighlightFill = new Color(0xe2, 0x9c,
            0x9c);

    private static final Color inactiveFill = new Color(0xce, 0xcf, 0xff);

    private static final Color activeHighlightFill = new Color(0xb9, 0x73, 0x73);

    private static final Color activeFill = new Color(0xa5, 0xae, 0xce);

    /**
     * Outline of boxes for non-participating processes; boxes of participating processes are
     * outlined in black.
     */
    private static final Color roundRectBorderColor = new Color(70, 70, 70);

    private JMSCLog log = null;

    /**
     * Set by mousePressed and cleared by setSelectedIndex, which mouseReleased calls, so the
     * pressed shade lasts from button down to button up.
     */
    private boolean pressed = false;

    /**
     * selectedIndex and hoverIndex are trace model indices, or -1 for none. Row r spans y from r *
     * logEventHeight + logTopMargin + 15, which is below the 5 pixel header box and its 10 pixel
     * connector line.
     */
    private int selectedIndex = -1;

    /**
     * Updated by mouseMoved only while the motion listener is registered, which is between
     * mouseEntered and mouseExited.
     */
    private int hoverIndex = -1;

    /**
     * Width of each process column: the widest of the process name in the header font, the
     * non-empty location names in the state font, and "-" plus 4 pixels.
     */
    int[] columnWidths;

    /**
     * X of each lifeline, half the column width right of the column's left edge.
     */
    private int[] columnCenters;

    /**
     * Left edge of each column; the arrays stay null until computeLayout gets past its early
     * returns.
     */
    int[] columnLeftX;

    /**
     * While false, paintComponent recomputes the layout and getPreferredSize reports width 0.
     */
    boolean layoutValid = false;

    private Font messageFont;

    private Font stateFont;

    private Font headerFont;

    /**
     * Create a GUI component containing a MSC panel.
     */
    SequenceChartPanel(JMSCLog log) {
        this.log = log;
        addFocusListener(this);
        addKeyListener(this);
        // The motion listener is not added here but in mouseEntered, so hover tracking runs only
        // while the pointer is over the panel.
        addMouseListener(this);

        messageFont = new Font(JMSCLog.logMessageFontName,
                JMSCLog.logMessageFontStyle, JMSCLog.logMessageFontSize);
        stateFont = new Font(JMSCLog.logStateFontName,
                JMSCLog.logStateFontStyle, JMSCLog.logStateFontSize);
        headerFont = new Font(JMSCLog.headerFontName, JMSCLog.headerFontStyle,
                JMSCLog.headerFontSize);
    }

    /**
     * Measures with the Graphics' current font and truncates to whole pixels, so callers set the
     * font first; SequenceHeaderPanel uses it too.
     */
    static int stringWidth(Graphics g, String s) {
        return (int) g.getFontMetrics().getStringBounds(s, g).getWidth();
    }

    /**
     * Lay out the columns from the process and location names.
     */
    final void computeLayout(Graphics g) {
        TalvitecSystem system = log.getSystem();
        // Leaves layoutValid false when there is nothing to lay out, so the next paint tries
        // again.
        if (log.model == null || system == null
                || log.model.getSize() == 0) {
            return;
        }

        int i, k, n = system.getNoOfProcesses(), leftX;
        if (n == 0) {
            return;
        }

        // New arrays start at zero, which is the base for the Math.max steps below.
        columnWidths = new int[n];
        columnCenters = new int[n];
        columnLeftX = new int[n];

        // Process names are measured in the header font because they are drawn with it.
        g.setFont(headerFont);

        for (i = 0; i < n; i++) {
            columnWidths[i] = Math.max(columnWidths[i], stringWidth(g, system
                    .getProcess(i).getName()));
        }

        g.setFont(stateFont);

        for (i = 0; i < n; i++) {
            Iterator it = system.getProcess(i).getLocations().iterator();
            while (it.hasNext()) {
                SystemLocation location = (SystemLocation) it.next();
                String name = location.getName();
                // Null and empty names are skipped; they are painted as "-", which the minimum
                // width below covers.
                if (name != null) {
                    if (name.length() > 0) {
                        columnWidths[i] = Math.max(columnWidths[i], stringWidth(
                                g, name));
                    }
                }
            }
        }

        leftX = 0;
        // k is the minimum column width, measured in the state font still set on g.
        k = stringWidth(g, "-") + 4;
        for (i = 0; i < n; i++) {
            columnWidths[i] = Math.max(k, columnWidths[i]);
            // Columns are packed left to right with logEventHorizontalSpacing between them: with
            // widths 40 and 60, column 1 starts at logLeftMargin + 40 + spacing and its center is
            // 30 pixels further right.
            columnLeftX[i] = JMSCLog.logLeftMargin + leftX
                    + i * JMSCLog.logEventHorizontalSpacing;
            columnCenters[i] = columnLeftX[i] + columnWidths[i] / 2;
            leftX += columnWidths[i];
        }

        layoutValid = true;
    }

    /**
     * Paints the body of the MSC, called when the component is scrolled (or
     * repainted when the mouse moves, is clicked, etc.).
     */
    @Override
    public final void paintComponent(Graphics g) {
        // The preferred height grows with the model, so each paint asks the container to lay this
        // panel out again.
        revalidate();
        TalvitecSystem system = log.getSystem();

        // Only the clip is cleared, and it is cleared before the empty-model return so an empty
        // chart shows as white.
        Rectangle clip = g.getClipBounds();
        g.setColor(Color.white);
        g.fillRect(clip.x, clip.y, clip.width, clip.height);

        if (log.model == null || system == null
                || log.model.getSize() == 0) {
            return;
        }

        // Indices past the end are dropped in case the model shrank after they were set.
        if (selectedIndex >= log.model.getSize()) {
            selectedIndex = -1;
        }

        if (hoverIndex >= log.model.getSize()) {
            hoverIndex = -1;
        }

        if (!layoutValid) {
            // Column layout needs font metrics, so it is computed here with the paint Graphics
            // rather than in the constructor.
            computeLayout(g);
        }

        int w = getWidth(), n = system.getNoOfProcesses();
        // k counts transitions and k1 states: with 5 elements (state, transition, state,
        // transition, state) k is 2 and k1 is 3.
        int k = log.model.getSize() / 2;

        int k1 = k + 1;
        if (hoverIndex != -1) {
            g.setColor(hoverBackground);
            g.fillRect(0,
                    hoverIndex * JMSCLog.logEventHeight + JMSCLog.logTopMargin
                            + 15, w, JMSCLog.logEventHeight);

            if (pressed) {
                g.setColor(pressedBackground);
                g.fillRect(0, hoverIndex * JMSCLog.logEventHeight + 2
                        + JMSCLog.logTopMargin + 15, w,
                        JMSCLog.logEventHeight - 4);
            }
        }

        if (selectedIndex != -1) {
            g.setColor(selectedRowColor);
            g.fillRect(0, selectedIndex * JMSCLog.logEventHeight + 2
                    + JMSCLog.logTopMargin + 15, w, JMSCLog.logEventHeight - 4);

            // The focus outline sits one pixel inside the selected fill on each side.
            if (hasFocus()) {
                g.setColor(focusBorderColor);
                g
                        .drawRect(1, selectedIndex * JMSCLog.logEventHeight + 2
                                + JMSCLog.logTopMargin + 16, w - 3,
                                JMSCLog.logEventHeight - 7);
            }
        }

        // Process header boxes.
        g.setColor(Color.black);
        // Each header box is 5 pixels tall with a 10 pixel line down from its center; that is the
        // 15 pixel offset used in every row position.
        for (int i = 0; i < n; i++) {
            g.drawRect(columnLeftX[i], JMSCLog.logTopMargin, columnWidths[i], 5);
            g.drawLine(columnCenters[i], JMSCLog.logTopMargin + 5,
                    columnCenters[i], JMSCLog.logTopMargin + 15);
        }

        g.setFont(stateFont);

        // State i sits on row 2i, so the first and last visible states come from dividing the
        // clip's top and bottom, less the header offset, by two row heights; x2 is capped at the
        // last state. With row height 20 and a clip spanning 0 to 100 pixels past the offset, x1
        // is 0 and x2 is 2.
        int x1 = Math.max(0, (int) (clip.getY() - JMSCLog.logTopMargin - 15.0) / (JMSCLog.logEventHeight << 1));

        int x2 = Math.min((int) (clip.getY() + clip.getHeight() - JMSCLog.logTopMargin - 15.0) / (JMSCLog.logEventHeight << 1), k1 - 1);

        for (int i = x1; i <= x2; i++) {

            // States entered by a transition for which log.isTail holds are drawn in red.
            boolean inCycle = log.isTail(i - 1);

            // Paint state.
            int leftY = (i * JMSCLog.logEventHeight << 1) + JMSCLog.logTopMargin
                    + 15;

            // Every process gets its lifeline segment across the row whether or not a box is
            // drawn.
            for (int j = 0; j < n; j++) {
                boolean participates = true;

                g.setColor(inCycle ? Color.red : Color.black);

                g.drawLine(columnCenters[j], leftY, columnCenters[j], leftY
                        + JMSCLog.logEventHeight);

                // State 0 has no entering transition, so every process shows a box; later states
                // show boxes only for processes owning an edge of the transition at model index 2i
                // - 1.
                if (i > 0) {
                    participates = false;
                    Transition t = (Transition) log.model.getElementAt(i * 2 - 1);
                    SystemEdge[] edges = t.getEdges();
                    for (int k2 = 0, e = edges.length; k2 < e; k2++) {
                        participates |= edges[k2].getProcess().getIndex() == j;
                    }
                }

                // Only show state if a transition takes place in this process
                // or the row is hovered.
                if (participates || hoverIndex == (i << 1)) {
                    SystemState state = (SystemState) log.model.getElementAt(i * 2);
                    SystemLocation location = state.getLocationVector().get(j);
                    String name = location.getName();
                    if (name == null || name.length() == 0) {
                        name = "-";
                    }

                    // The box is the text width plus 10, centered on the lifeline, with the text
                    // starting 6 pixels inside its left edge.
                    int width = stringWidth(g, name) + 10;

                    if (participates) {
                        g.setColor(inCycle ? activeHighlightFill : activeFill);
                    } else {
                        g.setColor(inCycle ? inactiveHighlightFill
                                : inactiveFill);
                    }
                    // drawRoundRect covers one pixel more than its width and height arguments, so
                    // this fill and the outline below cover the same area.
                    g.fillRoundRect(columnCenters[j] - (width / 2), leftY
                            + JMSCLog.logEventMargin, width + 1,
                            JMSCLog.logEventHeight
                                    - (JMSCLog.logEventMargin << 1),
                            JMSCLog.logRoundCorner, JMSCLog.logRoundCorner);
                    g.setColor(participates ? Color.black : roundRectBorderColor);
                    g.drawRoundRect(columnCenters[j] - (width / 2), leftY
                            + JMSCLog.logEventMargin, width,
                            JMSCLog.logEventHeight - (JMSCLog.logEventMargin << 1) - 1,
                            JMSCLog.logRoundCorner, JMSCLog.logRoundCorner);

                    // The text height used is ascent minus leading and descent; the baseline is
                    // placed so this height is centered in the row.
                    int fontHeight = (g.getFontMetrics().getAscent()
                            - g.getFontMetrics().getLeading() - g
                            .getFontMetrics().getDescent());
                    g.drawString(name, columnCenters[j] - (width / 2) + 6, leftY
                            + fontHeight + (JMSCLog.logEventHeight - fontHeight)
                            / 2);
                }
            }
        }

        // Transition i sits on row 2i + 1, one row below state i, hence the extra row height
        // subtracted before dividing; x2 is capped at the last transition, and the message pass
        // below reuses these bounds.
        x1 = Math.max(0, (int) (clip.getY() - JMSCLog.logTopMargin - 15.0 - JMSCLog.logEventHeight) / (2 * JMSCLog.logEventHeight));

        x2 = Math.min((int) (clip.getY() + clip.getHeight() - JMSCLog.logTopMargin - 15.0 - JMSCLog.logEventHeight) / (2 * JMSCLog.logEventHeight), k - 1);

        for (int i = x1; i <= x2; i++) {

            boolean inCycle = log.isTail(i);

            // Paint messages.
            int leftY = (i * 2 + 1) * JMSCLog.logEventHeight + JMSCLog.logTopMargin
                    + 15;
            Transition t = (Transition) log.model.getElementAt(i * 2 + 1);

            g.setColor(inCycle ? Color.red : Color.black);

            for (int j = 0; j < n; j++) {
                g.drawLine(columnCenters[j], leftY, columnCenters[j], leftY
                        + JMSCLog.logEventHeight);
                boolean participates = false;
                SystemEdge[] edges = t.getEdges();
                for (int k2 = 0, e = edges.length; k2 < e; k2++) {
                    participates |= edges[k2].getProcess().getIndex() == j;
                }
                // The arrowhead tip lies logEventMargin below the bottom of the transition row,
                // which is the top of the next state's box.
                if (participates) {
                    g.drawLine(columnCenters[j], leftY + JMSCLog.logEventMargin
                            + JMSCLog.logEventHeight, columnCenters[j]
                            - JMSCLog.logArrowWidth, leftY + JMSCLog.logEventMargin
                            - JMSCLog.logArrowLength + JMSCLog.logEventHeight);
                    g.drawLine(columnCenters[j], leftY + JMSCLog.logEventMargin
                            + JMSCLog.logEventHeight, columnCenters[j]
                            + JMSCLog.logArrowWidth, leftY + JMSCLog.logEventMargin
                            - JMSCLog.logArrowLength + JMSCLog.logEventHeight);
                }
            }
        }

        g.setFont(messageFont);
        g.setColor(Color.red);

        // Only transitions with more than one edge get a horizontal message line, drawn at the
        // vertical middle of the transition row.
        for (int i = x1; i <= x2; i++) {
            Transition t = (Transition) log.model.getElementAt(i * 2 + 1);
            SystemEdge[] edges;
            if ((edges = t.getEdges()).length > 1) {
                boolean left = false, right = false;
                int leftY = (i * JMSCLog.logEventHeight << 1) + JMSCLog.logTopMargin
                        + 15 + (int) (JMSCLog.logEventHeight * 1.5);
                // The process of edges[0] is where every line starts, and the label is that edge's
                // name without its last character.
                int from = edges[0].getProcess().getIndex();
                String label = edges[0].getName();
                label = label.substring(0, label.length() - 1);
                // Each further edge gets a line from the sender's lifeline to its own, with an
                // arrowhead at the receiving end opening back toward the sender.
                for (int j = 1; j < edges.length; j++) {
                    int to = edges[j].getProcess().getIndex();
                    g.drawLine(columnCenters[from], leftY, columnCenters[to],
                            leftY);
                    if (from < to) {
                        g.drawLine(columnCenters[to], leftY, columnCenters[to]
                                - JMSCLog.logArrowLength, leftY - JMSCLog.logArrowWidth);
                        g.drawLine(columnCenters[to], leftY, columnCenters[to]
                                - JMSCLog.logArrowLength, leftY + JMSCLog.logArrowWidth);
                        left = true;
                    } else {
                        g.drawLine(columnCenters[to], leftY, columnCenters[to]
                                + JMSCLog.logArrowLength, leftY - JMSCLog.logArrowWidth);
                        g.drawLine(columnCenters[to], leftY, columnCenters[to]
                                + JMSCLog.logArrowLength, leftY + JMSCLog.logArrowWidth);
                        right = true;
                    }
                }

                // The label is drawn at most once per side: right of the sender's lifeline when
                // any receiver has a larger column index, right-aligned 3 pixels left of it when
                // any has a smaller one, so both can appear.
                if (left) {
                    g.drawString(label, columnCenters[from] + 5, leftY - 3);
                }

                if (right) {
                    int l = stringWidth(g, label);
                    g.drawString(label, columnCenters[from] - 3 - l, leftY - 3);
                }
            }
        }

        g.setColor(Color.black);
        for (int i = 0; i < n; i++) {
            // With 2k + 1 elements, (k1 + k) row heights is the bottom of the last row; each
            // column then gets a 10 pixel line and a filled 5 pixel box, mirroring the header.
            int leftY = k1 * JMSCLog.logEventHeight + k * JMSCLog.logEventHeight;
            g.drawLine(columnCenters[i], leftY + JMSCLog.logTopMargin + 15,
                    columnCenters[i], leftY + JMSCLog.logTopMargin + 25);
            g.fillRect(columnLeftX[i], leftY + JMSCLog.logTopMargin + 25,
                    columnWidths[i], 5);
        }
    }

    @Override
    public final Dimension getPreferredSize() {
        TalvitecSystem system = log.getSystem();
        // The height is one row per model element plus 50 pixels; the width is the right edge of
        // the last column, or 0 until the layout exists.
        if (!layoutValid || system == null) {
            return new Dimension(0, log.model.getSize()
                    * JMSCLog.logEventHeight + 50);
        }
        int processCount = system.getNoOfProcesses();
        return new Dimension(columnWidths[processCount - 1]
                + columnLeftX[processCount - 1], log.model.getSize()
                * JMSCLog.logEventHeight + 50);
    }

    public final void mouseMoved(MouseEvent e) {
        int hover = hoverIndex;
        // Pointer y becomes a row by subtracting the header offset and dividing by the row height:
        // with row height 20, an offset y of 45 gives row 2, and anything above the first row or
        // past the last gives -1.
        hoverIndex = e.getPoint().y - JMSCLog.logTopMargin - 15;
        if (hoverIndex >= 0) {
            hoverIndex /= JMSCLog.logEventHeight;
            if (hoverIndex >= log.model.getSize()) {
                hoverIndex = -1;
            }
        } else {
            hoverIndex = -1;
        }

        // Nothing is repainted unless the hovered row changed; then only the old and new row
        // strips are redrawn.
        if (hover == hoverIndex) {
            return;
        }

        if (hover != -1) {
            repaint(0,
                    hover * JMSCLog.logEventHeight + JMSCLog.logTopMargin + 15,
                    getWidth(), JMSCLog.logEventHeight);
        }
        if (hoverIndex != -1) {
            repaint(0, hoverIndex * JMSCLog.logEventHeight + JMSCLog.logTopMargin
                    + 15, getWidth(), JMSCLog.logEventHeight);
        }
    }

    public final void mouseDragged(MouseEvent e) {
    }

    public final void mouseClicked(MouseEvent e) {
    }

    public final void mouseEntered(MouseEvent e) {
        mouseMoved(e);
        addMouseMotionListener(this);
    }

    public final void mouseExited(MouseEvent e) {
        removeMouseMotionListener(this);
        hoverIndex = -1;
        repaint();
    }

    public final void mousePressed(MouseEvent e) {
        // Taking focus on press lets the arrow keys and the focus outline work after a click.
        grabFocus();
        pressed = true;
        repaint();
    }

    public final void setSelectedIndex(int index) {
        int previous = selectedIndex;
        pressed = false;
        // An out-of-range index clears the selection; log.selection is told only when the index
        // actually changes, and any press or hover shading is dropped.
        selectedIndex = (index >= 0 && index < log.model.getSize()) ? index
                : -1;
        if (previous != selectedIndex) {
            log.selection.setSelectionInterval(
                    selectedIndex, selectedIndex);
        }
        hoverIndex = -1;

        repaint();
    }

    public final void scrollToSelection() {
        // Revalidating first lets the preferred size cover the selected row before scrolling; with
        // no selection the target rectangle starts one row above the first row.
        revalidate();
        repaint();
        scrollRectToVisible(new Rectangle(0, selectedIndex
                * JMSCLog.logEventHeight + JMSCLog.logTopMargin + 15, getWidth(),
                JMSCLog.logEventHeight));
    }

    public final void mouseReleased(MouseEvent e) {
        // floorDiv rounds down, so a release in the header area gives a negative row and clears
        // the selection, where truncating division would turn offsets just above the first row
        // into row 0.
        setSelectedIndex(Math.floorDiv(e.getPoint().y - JMSCLog.logTopMargin - 15, JMSCLog.logEventHeight));
    }

    public final Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public final int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
            int direction) {
        // One arrow click of the scroll bar moves exactly one row in either direction.
        return JMSCLog.logEventHeight;
    }

    /*
     * Scrolling per page.
     */
    public final int getScrollableBlockIncrement(Rectangle visibleRect, int orientation,
            int direction) {
        // Vertically a page is one viewport height. Otherwise it is one
        // viewport width.
        if (orientation == SwingConstants.VERTICAL) {
            return visibleRect.height;
        }
        return visibleRect.width;
    }

    /*
     * Track the viewport width only when it is wider than the preferred size.
     */
    public final boolean getScrollableTracksViewportWidth() {
        if (getParent() instanceof JViewport) {
            if (((JViewport) getParent()).getWidth() > getPreferredSize().width) {
                return true;
            }
        }
        return false;
    }

    /*
     * Track the viewport height only when it is taller than the preferred size.
     */
    public final boolean getScrollableTracksViewportHeight() {
        if (getParent() instanceof JViewport) {
            if (((JViewport) getParent()).getHeight() > getPreferredSize().height) {
                return true;
            }
        }
        return false;
    }

    public final void focusGained(FocusEvent e) {
        // Repainting on focus changes draws or erases the focus outline around the selected row.
        repaint();
    }

    public final void focusLost(FocusEvent e) {
        repaint();
    }

    @Override
    public final boolean isFocusable() {
        return true;
    }

    public final void keyPressed(KeyEvent e) {
    }

    public final void keyReleased(KeyEvent e) {
        // Navigation acts on key release; DOWN from no selection selects row 0, while UP from row
        // 0 or from no selection does nothing.
        if (e.getKeyCode() == KeyEvent.VK_DOWN && selectedIndex < log.model.getSize() - 1) {
            setSelectedIndex(selectedIndex + 1);
        }
        if (e.getKeyCode() == KeyEvent.VK_UP && selectedIndex > 0) {
            setSelectedIndex(selectedIndex - 1);
        }
    }

    public final void keyTyped(KeyEvent e) {
    }
}
