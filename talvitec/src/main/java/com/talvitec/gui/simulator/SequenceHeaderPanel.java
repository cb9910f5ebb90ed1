/*
 * Paints the strip above the chart: a grey background, a black rule on its bottom pixel row, and
 * each process name centered over its column. Column positions and widths come from log.jmlv,
 * whose preferred width this panel also takes, so header and chart have the same width.
 */
package com.talvitec.gui.simulator;

import com.talvitec.model.system.TalvitecSystem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Component for drawing the title of message sequence chart.
 */
public final class SequenceHeaderPanel extends JComponent {

	private static final Color headerBackground = new Color(230, 230, 230);

	private static final Color headerTextColor = new Color(0x31, 0x65, 0xff);

	private JMSCLog log;

	private Font headerFont;

	/**
	 * Create the MSC header.
	 */
	public SequenceHeaderPanel(JMSCLog log) {
		this.log = log;
		headerFont = new Font(JMSCLog.headerFontName, JMSCLog.headerFontStyle,
				JMSCLog.headerFontSize);
	}

	@Override
	public final Dimension getPreferredSize() {
		Dimension chartSize = log.jmlv.getPreferredSize();
		return new Dimension(chartSize.width, JMSCLog.headerHeight);
	}

	@Override
	public final void paint(Graphics g) {
		// Background and rule are painted before the empty-model check, so an empty log still
		// shows a blank header.
		revalidate();

		Rectangle clip = g.getClipBounds();
		g.setColor(headerBackground);
		g.fillRect(clip.x, clip.y, clip.width, clip.height);

		g.setColor(Color.black);
		g.drawLine(clip.x, JMSCLog.headerHeight - 1, clip.x + clip.width,
				JMSCLog.headerHeight - 1);

		TalvitecSystem system = log.getSystem();
		if (log.model == null || system == null
				|| log.model.getSize() == 0) {
			return;
		}

		if (!log.jmlv.widthsCalculated) {
			// Column positions are computed with this Graphics on first use, since they depend on
			// font metrics.
			log.jmlv.calcWidths(g);
		}

		int n = system.getNoOfProcesses();

		g.setColor(headerTextColor);
		g.setFont(headerFont);

		// title.
		for (int j, i = 0; i < n; i++) {
			String name = system.getProcess(i).getName();
			// The name starts one pixel right of edg[i] plus half the space wid[i] leaves beside
			// the text, with its baseline 13 pixels from the top.
			j = 1 + log.jmlv.edg[i]
					+ (log.jmlv.wid[i] - SequenceChartPanel
							.stringWidth(g, name)) / 2;
			g.drawString(name, j, 13);
		}

	}

}
