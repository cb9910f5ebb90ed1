/*
 * Draws the simulator trace as a message sequence chart, one fixed-height row per model entry:
 * even indices are system states, drawn as location boxes on each process's vertical line, and odd
 * indices are transitions, drawn as downward arrowheads plus horizontal message arrows between
 * processes. calcWidths builds the column geometry that the header reuses. The mouse tracks a
 * hovered row. A press and release, or the arrow keys, picks the selected row and pushes it into
 * the owner's selection model. The Scrollable methods size the view inside a viewport.
 */
package com.talvitec.gui.simulator;

import com.talvitec.model.system.LocationVector;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.SystemTransition;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class JMSCLogView extends JComponent implements Scrollable,MouseMotionListener, MouseListener, FocusListener, KeyListener {
	private static final Color mouseOverColor = new Color(230,230,230);
	private static final Color mouseOverChangedColor = new Color(240,240,240);
	private static final Color selectionColor = new Color(185,194,226);
	private static final Color selectionFocusColor = new Color(165,174,206);
	private static final Color locationColorA = new Color(226,156,156);
	private static final Color locationColorB = new Color(206,207,255);
	private static final Color locationColorC = new Color(185,115,115);
	private static final Color locationColorD = new Color(165,174,206);
	private static final Color locationLabelColor = new Color(70,70,70);
	private JMSCLog jml = null;
	/**
	 * Set by a mouse press so the hovered row gets a lighter inner band; cleared whenever a
	 * selection is set.
	 */
	private boolean change = false;
	/**
	 * Selected model index, or -1 for none; like currentShown it is a row number, so the row's top
	 * is index*logEventHeight+logTopMargin+15.
	 */
	private int current = -1;
	/**
	 * Hovered model index, or -1 when the pointer is outside the rows.
	 */
	private int currentShown = -1;
	private Point mouse;
	/**
	 * Per-process column width, centre x and left edge x, filled by calcWidths and read by the
	 * header; valid only once widthsCalculated is true.
	 */
	int[] wid;
	int[] cen;
	int[] edg;
	boolean widthsCalculated = false;
	private Font messageFont;
	private Font locationFont;
	private Font headerFont;

	JMSCLogView(JMSCLog jml) {
		this.jml = jml;
		addFocusListener(this);
		addKeyListener(this);
		addMouseListener(this);
		messageFont = new Font(JMSCLog.logMessageFontName,JMSCLog.logMessageFontStyle,JMSCLog.logMessageFontSize);
		locationFont = new Font(JMSCLog.logStateFontName,JMSCLog.logStateFontStyle,JMSCLog.logStateFontSize);
		headerFont = new Font(JMSCLog.headerFontName,JMSCLog.headerFontStyle,JMSCLog.headerFontSize);
	}

	/**
	 * Measures in whatever font g currently holds, so callers set the font first.
	 */
	int sLength(Graphics g, String s) {
		return (int)g.getFontMetrics().getStringBounds(s,g).getWidth();
	}
	
	/**
	 * Each column gets the widest of the process name in the header font and every location name
	 * of that process across all states in the location font, plus 4 px. Columns run left to right
	 * separated by logEventHorizontalSpacing; with widths 40 and 60 the second edge is
	 * logLeftMargin+40+spacing and its centre 30 px further right.
	 */
	void calcWidths(Graphics g) {
        TalvitecSystem system = jml.getSystem();
    	if (jml.model == null || system == null || jml.model.getSize() == 0) return;    		
    	
    	int pc = system.getNoOfProcesses();
    	// States sit at even indices, so a model of 5 entries holds 3 states (indices 0, 2, 4).
    	int states = (jml.model.getSize()+1)/2;
    	
    	if (pc == 0) return;
    	wid = new int[pc];
    	cen = new int[pc];
    	edg = new int[pc];

    	int sum = 0;
    	for (int i = 0; i < pc; i++) {	
    		// handle the width of process names
    		g.setFont(headerFont);
    		int max = sLength(g,system.getProcess(i).getName());
    		
    		// handle the width of location names
    		g.setFont(locationFont);
    		for (int j = 0; j < states; j++) {    	
    			SystemState sstate = (SystemState)jml.model.getElementAt(2*j);
    			LocationVector loc = sstate.getLocationVector();
    			String s = loc.get(i).getName();
    			// A null name shows as a dash here and when painting, so the measured width
    			// matches what is drawn.
    			if (s == null) s = "-";
    			int wid = sLength(g,s)+4;
    			if (wid > max) max = wid;
    		}
    		wid[i] = max;
    		edg[i] = JMSCLog.logLeftMargin+sum+i*JMSCLog.logEventHorizontalSpacing;
    		cen[i] = edg[i]+wid[i]/2;
    		sum += wid[i];
    	}	
    	widthsCalculated = true;
	}

	public void paint(Graphics g) {
    	revalidate();
    	
        TalvitecSystem system = jml.getSystem();

        Rectangle drawHere = g.getClipBounds();
        g.setColor(Color.white);
        g.fillRect(drawHere.x, drawHere.y, drawHere.width, drawHere.height);

    	// An empty model or missing system leaves just the white background.
    	if (jml.model == null || system == null || jml.model.getSize() == 0) return;
  
    	// The model may have shrunk since the last paint, so stale row indices are dropped.
    	if (current >= jml.model.getSize()) current = -1;
    	if (currentShown >= jml.model.getSize()) currentShown = -1;
    	if (!widthsCalculated)
    		calcWidths(g);

    	int wi = getWidth();
    	
    	int processes = system.getNoOfProcesses();
    	int transitions = jml.model.getSize()/2;
    	int states = transitions+1;
    	
    	// The hover band covers the full row; while pressed, a lighter band inset 2 px top and
    	// bottom is laid over it.
    	if (currentShown != -1) {
        	g.setColor(mouseOverColor);
        	g.fillRect(0, 
        				currentShown*JMSCLog.logEventHeight+JMSCLog.logTopMargin+15,
        				wi, 
        				JMSCLog.logEventHeight);
        	if (change) {
            	g.setColor(mouseOverChangedColor);
            	g.fillRect(0, 
        				currentShown*JMSCLog.logEventHeight+2+JMSCLog.logTopMargin+15,
        				wi, 
        				JMSCLog.logEventHeight-4);
        	}
    	}
    	// Selection band, inset like the pressed band; the outline is added only while the view
    	// has focus.
    	if (current != -1) {
        	g.setColor(selectionColor);
        	g.fillRect(0,
        				current*JMSCLog.logEventHeight+2+JMSCLog.logTopMargin+15,
        				wi, 
        				JMSCLog.logEventHeight-4);
        	
        	if (hasFocus()) {
            	g.setColor(selectionFocusColor);
        		g.drawRect(1,
        				current*JMSCLog.logEventHeight+2+JMSCLog.logTopMargin+16, 
        				wi-3,
        				JMSCLog.logEventHeight-7);
        	}
    	}
    	
    	g.setColor(Color.black);
    	// Top cap per process: a box 5 px tall across the column and a 10 px stub down to the
    	// first row.
    	for (int i = 0; i < processes; i++) {
    		g.drawRect(edg[i],JMSCLog.logTopMargin,wid[i],5);
    		g.drawLine(cen[i],JMSCLog.logTopMargin+5,cen[i],JMSCLog.logTopMargin+15);
    	}

    	// draw locations
    	g.setFont(locationFont);
		// Only states whose rows meet the clip are drawn. State j sits at row 2j, so with
		// logEventHeight 20, logTopMargin 10 and a clip top of 125, (125-25)/40 gives 2 as the
		// first state.
		int firstState = Math.max(0,(int)(drawHere.getY() - JMSCLog.logTopMargin - 15) / (JMSCLog.logEventHeight*2));
		int lastState = Math.min((int)(drawHere.getY() + drawHere.getHeight() - JMSCLog.logTopMargin - 15) / (JMSCLog.logEventHeight*2),states-1);
    	for (int j = firstState; j <= lastState; j++) {
    		// A state is coloured by the transition that led into it, hence j-1.
    		boolean isTail = jml.isTail(j-1);
    		int y = j*JMSCLog.logEventHeight*2+JMSCLog.logTopMargin+15;
    			for (int i = 0; i < processes; i++) {
    				boolean draw = true;
    				
    				g.setColor(isTail ? Color.red : Color.black);
    				g.drawLine(cen[i],y,cen[i],y+JMSCLog.logEventHeight);

    				// After the initial state, a box is drawn only for processes the incoming
    				// transition involves; the hovered state row shows all of them, unchanged ones
    				// in the lighter colours.
    				if (j > 0) {
        				SystemTransition trans = (SystemTransition)jml.model.getElementAt(2*j-1);
        				draw = trans.involvesProcess(i);
    				}

    				if (draw || currentShown == j*2) {
        				SystemState sstate = (SystemState)jml.model.getElementAt(2*j);
        				LocationVector loc = sstate.getLocationVector();
        				String s = loc.get(i).getName();
        				if (s == null) s = "-";
    					int w = sLength(g,s)+10;

        				if (draw) {
        					g.setColor(isTail ? locationColorC : locationColorD);
        				} else {
        					g.setColor(isTail ? locationColorA : locationColorB);
        				}
        				g.fillRoundRect(cen[i]-w/2, 
        							y+JMSCLog.logEventMargin, 
        							w+1, 
        							JMSCLog.logEventHeight-JMSCLog.logEventMargin*2,
        							JMSCLog.logRoundCorner,
        							JMSCLog.logRoundCorner);
        				g.setColor(draw ? Color.black : locationLabelColor);
        				g.drawRoundRect(cen[i]-w/2, 
        							y+JMSCLog.logEventMargin, 
        							w, 
        							JMSCLog.logEventHeight-JMSCLog.logEventMargin*2-1,
        							JMSCLog.logRoundCorner,
        							JMSCLog.logRoundCorner); 

        				// Approximate text height used to centre the label vertically in the row.
        				int hi = g.getFontMetrics().getAscent() 
            					- g.getFontMetrics().getLeading() 
            					- g.getFontMetrics().getDescent();
        				g.drawString(s,cen[i]-w/2+6, y+hi+(JMSCLog.logEventHeight-hi)/2);
    				}    							
    			}
    	}
    	
    	// Transition j sits at row 2j+1, so these bounds are shifted one row down from the state
    	// bounds.
    	int firstTransition = Math.max(0,(int)(drawHere.getY() - JMSCLog.logTopMargin - 15 - JMSCLog.logEventHeight) / (2*JMSCLog.logEventHeight));
    	int lastTransition = Math.min((int)(drawHere.getY() + drawHere.getHeight() - JMSCLog.logTopMargin - 15 - JMSCLog.logEventHeight) / (2*JMSCLog.logEventHeight),transitions-1);
    	for (int j = firstTransition; j <= lastTransition; j++) {
    		boolean isTail = jml.isTail(j);
    		int y = (2*j+1)*JMSCLog.logEventHeight+JMSCLog.logTopMargin+15;
    		SystemTransition trans = (SystemTransition)jml.model.getElementAt(2*j+1);
    			g.setColor(isTail ? Color.red : Color.black);
    			for (int i = 0; i < processes; i++) {
    				g.drawLine(cen[i],y,cen[i],y+JMSCLog.logEventHeight);
    				// Each involved process gets an arrowhead pointing down onto the next state's
    				// box.
    				if (trans.involvesProcess(i)) {
    					g.drawLine(cen[i],
    								y+JMSCLog.logEventMargin+JMSCLog.logEventHeight,
    								cen[i]-JMSCLog.logArrowWidth,
    								y+JMSCLog.logEventMargin-JMSCLog.logArrowLength+JMSCLog.logEventHeight); 
    					g.drawLine(cen[i],
    								y+JMSCLog.logEventMargin+JMSCLog.logEventHeight,
    								cen[i]+JMSCLog.logArrowWidth,
    								y+JMSCLog.logEventMargin-JMSCLog.logArrowLength+JMSCLog.logEventHeight);
    				}
				
    			}
    	}
    	
    	g.setFont(messageFont);
    	g.setColor(Color.red);
    	for (int j = firstTransition; j <= lastTransition; j++) {
    		SystemTransition trans = (SystemTransition)jml.model.getElementAt(2*j+1);
    		// Transitions with more than one edge also get a horizontal message line at mid-row,
    		// from the first edge's process to each other edge's process, with the arrowhead at
    		// the receiving end.
    		if (trans.getSize() > 1) {
    			boolean before = false, after = false;
    			int y = j*JMSCLog.logEventHeight*2+JMSCLog.logTopMargin+15+(int)(JMSCLog.logEventHeight*1.5);
    			int start = trans.getEdge(0).getProcess().getIndex();
    			String name = trans.getEdge(0).getName();
    			// The last character of the first edge's name is dropped for the label.
    			name = name.substring(0,name.length()-1);
    			
    			for (int i = 1; i < trans.getSize(); i++) {
    				int end = trans.getEdge(i).getProcess().getIndex();
    				g.drawLine(cen[start], y, cen[end], y);
    				if (start < end) {
    					g.drawLine(cen[end], y, cen[end]-JMSCLog.logArrowLength, y-JMSCLog.logArrowWidth);
    					g.drawLine(cen[end], y, cen[end]-JMSCLog.logArrowLength, y+JMSCLog.logArrowWidth);
    					before = true;
    				} else {
    					g.drawLine(cen[end], y, cen[end]+JMSCLog.logArrowLength, y-JMSCLog.logArrowWidth);
    					g.drawLine(cen[end], y, cen[end]+JMSCLog.logArrowLength, y+JMSCLog.logArrowWidth);
    					after = true;
    				}				
    			}
    			// The label goes right of the sender when any arrow runs rightwards and left of it
    			// when any runs leftwards; both may be drawn.
    			if (before)
    				g.drawString(name, cen[start]+5, y-3);
    			if (after)
    				g.drawString(name, cen[start]-3-sLength(g,name), y-3);
    		}
    	}
    	
    	g.setColor(Color.black);
    	for (int i = 0; i < processes; i++) {
    		// Bottom of the last row: states+transitions rows, which equals the model size when
    		// that size is odd.
    		int y = states*JMSCLog.logEventHeight+transitions*JMSCLog.logEventHeight;
    		g.drawLine(cen[i],y+JMSCLog.logTopMargin+15,cen[i],y+JMSCLog.logTopMargin+25);
    		g.fillRect(edg[i],y+JMSCLog.logTopMargin+25,wid[i],5);
    	}
    	
	}
    
    public Dimension getPreferredSize() {
        TalvitecSystem system = jml.getSystem();
        // Before widths exist the width is 0; afterwards it is the right edge of the last column.
        // Height is one row per entry plus 50 px for the top and bottom caps.
        if (!widthsCalculated || system == null) {
        	return new Dimension(0,jml.model.getSize()*JMSCLog.logEventHeight+50);
        } else {
        	int processes = system.getNoOfProcesses();
        	return new Dimension(wid[processes-1]+edg[processes-1],jml.model.getSize()*JMSCLog.logEventHeight+50);
        }
    }
    
    public void mouseMoved(MouseEvent e) {
    	int old = currentShown;
    	// Converts the pointer's y to a row index; points above the first row or past the last
    	// entry give -1. Only the old and new rows are repainted.
    	currentShown = e.getPoint().y-JMSCLog.logTopMargin-15;
    	if (currentShown >= 0) {
        	currentShown /= JMSCLog.logEventHeight;
        	if (currentShown >= jml.model.getSize()) {
        		currentShown = -1;
        	}
    	} else currentShown = -1;
    	if (old != currentShown) {
    		if (old != -1)
    			repaint(0,old*JMSCLog.logEventHeight+JMSCLog.logTopMargin+15,getWidth(),JMSCLog.logEventHeight);
    		if (currentShown != -1)
    			repaint(0,currentShown*JMSCLog.logEventHeight+JMSCLog.logTopMargin+15,getWidth(),JMSCLog.logEventHeight);
    	}
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Motion events are received only while the pointer is inside, and the hover row is cleared on
     * exit.
     */
    public void mouseEntered(MouseEvent e) {
    	mouseMoved(e);
    	addMouseMotionListener(this);
    }

    public void mouseExited(MouseEvent e) {
    	removeMouseMotionListener(this);
    	currentShown = -1;
    	repaint();
    }

    /**
     * The press only marks the hovered row; the selection changes on release.
     */
    public void mousePressed(MouseEvent e) {
    	grabFocus();
    	change = true;
    	repaint();
    }
    
    public void setSelectionIndex(int n) {
    	int old = current;
    	
    	change = false;
		// Out-of-range values mean no selection; the owner's selection model is updated only on a
		// real change, and hover is cleared so the new selection shows plainly.
		current = (n >= 0 && n < jml.model.getSize() ? n : -1);
    	if (old != current) {
    		jml.selection.setSelectionInterval(current,current);
    	}
    	
    	currentShown = -1;
    	repaint();
    }
    
    public void ensureIndexIsVisible() {
    	revalidate();
    	repaint();
    	// Lays out again, then scrolls the selected row's strip into view.
    	scrollRectToVisible(new Rectangle(0,current*JMSCLog.logEventHeight+JMSCLog.logTopMargin+15,getWidth(),JMSCLog.logEventHeight));
    }
    
    public void mouseReleased(MouseEvent e) {
    	// floorDiv keeps points just above the first row negative (with logEventHeight 20, -5
    	// gives -1, not 0), so they clear the selection instead of picking row 0.
    	setSelectionIndex(Math.floorDiv(e.getPoint().y-JMSCLog.logTopMargin-15,JMSCLog.logEventHeight));
    }
    
    public Dimension getPreferredScrollableViewportSize() {
    	return getPreferredSize();
    }
    
    public int getScrollableUnitIncrement(Rectangle visibleRect,
            int orientation,
            int direction) {
    	// One row per unit scroll; a block scroll moves one visible page.
    	return JMSCLog.logEventHeight;
    }
    
    public int getScrollableBlockIncrement(Rectangle visibleRect,
            int orientation,
            int direction) {
    	return orientation == SwingConstants.VERTICAL ? visibleRect.height
            : visibleRect.width;
    }
    
    /**
     * The view stretches to fill a viewport wider or taller than its preferred size, and scrolls
     * otherwise.
     */
    public boolean getScrollableTracksViewportWidth() {
    	if (getParent() instanceof JViewport) {
			return (((JViewport)getParent()).getWidth() > getPreferredSize().width);
        }
        return false;
    }

    public boolean getScrollableTracksViewportHeight() {
    	if (getParent() instanceof JViewport) {
			return (((JViewport)getParent()).getHeight() > getPreferredSize().height);
        }
        return false;
    }
    
	public void focusGained(FocusEvent e) {
		repaint();
	}

	public void focusLost(FocusEvent e) {
		repaint();
	}
	
	public boolean isFocusable() {
		return true;
	}

	public void keyPressed(KeyEvent e) {
	}
	
	/**
	 * Arrow keys move the selection one row within the model; Down with no selection picks row 0,
	 * and Up stops at row 0.
	 */
	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_DOWN && current < jml.model.getSize()-1) {
			setSelectionIndex(current+1);
		}
		if (e.getKeyCode() == KeyEvent.VK_UP && current > 0) {
			setSelectionIndex(current-1);
		}
	}
	
	public void keyTyped(KeyEvent e) {
	}
		
}
