/*
 * Scroll pane that shows the trace as a chart, with a JMSCLogView as the viewport and a
 * JMSCLogHeader as the column header; both are built with this object and read its model,
 * selection and system. The static fields are layout settings shared by every instance. The static
 * block sets defaults and then loads stored options under the key msc, and saveOptions writes the
 * current values back. Trace data changes and system changes mark the view's column widths stale,
 * and selection changes move the view's highlighted index.
 */
package com.talvitec.gui.simulator;

import com.talvitec.gui.TalvitecOptions;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.talvitec.util.ObservablePointer;

public class JMSCLog extends JScrollPane implements ListDataListener, ListSelectionListener {
    /**
     * Package-visible so ResetFlagObserver can reset its widthsCalculated flag.
     */
    JMSCLogView jmlv;
    private JMSCLogHeader header;
    public static String headerFontName;
    public static int headerFontStyle;
    public static int headerFontSize;
    public static int headerHeight;
    public static String timeLineFontName;
    public static int timeLineFontSize;
    public static int timeLineWidth;
    public static String logStateFontName;
    public static int logStateFontStyle;
    public static int logStateFontSize;
    public static String logMessageFontName;
    public static int logMessageFontStyle;
    public static int logMessageFontSize;
    public static int logEventHeight;
    public static int logEventMargin;
    public static int logRoundCorner;
    public static int logTopMargin;
    public static int logLeftMargin;
    public static int logEventHorizontalSpacing;
    public static int logArrowLength;
    public static int logArrowWidth;
    TraceModel model;
    ListSelectionModel selection;
    private ObservablePointer<TalvitecSystem> systemHolder;

    static {
        JMSCLog.headerFontName = "SansSerif";
        JMSCLog.headerFontStyle = Font.BOLD;
        JMSCLog.headerFontSize = 12;
        JMSCLog.headerHeight = 18;
        JMSCLog.timeLineFontName = "SansSerif";
        JMSCLog.timeLineFontSize = 9;
        JMSCLog.timeLineWidth = 16;
        JMSCLog.logStateFontName = "SansSerif";
        JMSCLog.logStateFontStyle = Font.PLAIN;
        JMSCLog.logStateFontSize = 12;
        JMSCLog.logMessageFontName = "SansSerif";
        JMSCLog.logMessageFontStyle = Font.PLAIN;
        JMSCLog.logMessageFontSize = 10;
        JMSCLog.logEventHeight = 30;
        JMSCLog.logEventMargin = 5;
        JMSCLog.logRoundCorner = 5;
        JMSCLog.logTopMargin = 10;
        JMSCLog.logLeftMargin = 10;
        JMSCLog.logEventHorizontalSpacing = 10;
        // Derived from the default corner radius before stored options load: radius 5 shifted left
        // once gives 10, and 10 / 3 gives 3 by integer division.
        JMSCLog.logArrowLength = JMSCLog.logRoundCorner << 1;
        JMSCLog.logArrowWidth = JMSCLog.logArrowLength / 3;
        // The class is looked up by name; if that fails, a line goes to standard error and the
        // defaults above stay.
        try {
            TalvitecOptions.loadOptionsInto(Class.forName("com.talvitec.gui.simulator.JMSCLog"), "msc");
        } catch (final ClassNotFoundException e) {
            System.err.println("Do not obfuscate com.talvitec.gui.simulator.JMSCLog");
        }
    }

    /**
     * Reverses the static registration, storing the current values. A lookup failure is ignored.
     */
    public static void saveOptions() {
        try {
            TalvitecOptions.getOptionsFrom(Class.forName("com.talvitec.gui.simulator.JMSCLog"), "msc");
        } catch (final ClassNotFoundException e) {
        }
    }

    public JMSCLog(final ObservablePointer<TalvitecSystem> systemHolder, final TraceModel timeline, final ListSelectionModel selectionModel) {
        this.systemHolder = systemHolder;
        // The data listener added below sees timeline changes.
        this.model = timeline;
        this.selection = selectionModel;
        this.jmlv = new JMSCLogView(this);
        this.header = new JMSCLogHeader(this);
        this.setViewportView(this.jmlv);
        this.setColumnHeaderView(this.header);
        // Listeners are added after the view and header exist, because every callback uses them.
        this.model.addListDataListener(this);
        this.selection.addListSelectionListener(this);
        systemHolder.addObserver(new ResetFlagObserver(this));
    }

    /**
     * True when transition k (counted from 0; -1 before the first) lies in the trace's cycle.
     */
    final boolean isTail(final int k) {
        // Transition k sits at model position 2k + 1, so k = 0 checks 1, k = 2 checks 5 and k = -1
        // checks -1.
        if (this.model.isInCycle(2 * k + 1)) {
            return true;
        }
        return false;
    }

    final TalvitecSystem getSystem() {
        return this.systemHolder.get();
    }

    /**
     * Column widths follow the location names in the trace, so any list change lays the chart out
     * again before both panels are repainted.
     */
    public void contentsChanged(final ListDataEvent event) {
        this.jmlv.widthsCalculated = false;
        this.jmlv.repaint();
        this.header.repaint();
    }

    public void intervalAdded(final ListDataEvent event) {
        this.jmlv.widthsCalculated = false;
        this.jmlv.repaint();
        this.header.repaint();
    }

    /**
     * Removing rows can change the names in the trace as well, so widths are recomputed here too.
     */
    public void intervalRemoved(final ListDataEvent event) {
        this.jmlv.widthsCalculated = false;
        this.jmlv.repaint();
        this.header.repaint();
    }

    public void valueChanged(final ListSelectionEvent event) {
        // Only the lowest selected index is highlighted and scrolled into view; an empty selection
        // clears the highlight without scrolling.
        if (this.selection.isSelectionEmpty()) {
            this.jmlv.setSelectionIndex(-1);
        } else {
            this.jmlv.setSelectionIndex(this.selection.getMinSelectionIndex());
            this.jmlv.ensureIndexIsVisible();
        }
    }
}
