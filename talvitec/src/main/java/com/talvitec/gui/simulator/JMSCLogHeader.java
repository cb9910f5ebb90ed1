/*
 * Paints the strip above the message-sequence log: a grey background, a bottom border, and each
 * process name centred over its column. Column edges and widths come from the log view's edg and
 * wid arrays, which are computed on demand here if missing, so header and body stay aligned.
 */
package com.talvitec.gui.simulator;

import com.talvitec.model.system.TalvitecSystem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class JMSCLogHeader extends JComponent {
    private JMSCLog jml;
    private Font font;
    private static final Color bgColor = new Color(230,230,230);
    private static final Color fontColor = new Color(49,101,255);

	public JMSCLogHeader(JMSCLog jml) {
		this.jml = jml;
		font = new Font(JMSCLog.headerFontName,JMSCLog.headerFontStyle,JMSCLog.headerFontSize);
	}
	
	public Dimension getPreferredSize() {
		// Width follows the log view so both scroll in step; height is fixed.
		Dimension dim = jml.jmlv.getPreferredSize();
    	return new Dimension(dim.width,JMSCLog.headerHeight);
	}
	
	public void paint(Graphics g) {
    	revalidate();

    	Rectangle drawHere = g.getClipBounds();
    	
    	g.setColor(bgColor);
        g.fillRect(drawHere.x, drawHere.y, drawHere.width, drawHere.height);

    	g.setColor(Color.black);
    	g.drawLine(drawHere.x,JMSCLog.headerHeight-1,drawHere.x+drawHere.width,JMSCLog.headerHeight-1);
    	
    	TalvitecSystem system = jml.getSystem();
    	if (jml.model == null || system == null || jml.model.getSize() == 0) return;
    	
    	if (!jml.jmlv.widthsCalculated)
    		jml.jmlv.calcWidths(g);

    	int processes = system.getNoOfProcesses();
    	
    	g.setColor(fontColor);
    	g.setFont(font);
    	for (int i = 0; i < processes; i++) {
    		String name = system.getProcess(i).getName();
    		// With an edge of 40, column width 60 and a name 30 wide, x = 1+40+(60-30)/2 = 56; 13
    		// is the baseline.
    		g.drawString(name,1+jml.jmlv.edg[i]+(jml.jmlv.wid[i]-jml.jmlv.sLength(g,name))/2, 13);
    	}
    }
}
