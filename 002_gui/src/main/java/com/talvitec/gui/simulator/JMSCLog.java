package com.talvitec.gui.simulator;

import com.talvitec.gui.ClassRegistrar;
import com.talvitec.model.system.TalvitecSystem;

import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import unnamed.ElementSelection;

/**
 * Scroll pane that shows the trace as a sequence chart with a header row. It repaints on list
 * changes and follows the selection.
 */
public class JMSCLog extends JScrollPane implements ListDataListener, ListSelectionListener {
    SequenceChartPanel msc;
    private SequenceHeaderPanel header;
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
    ListModel choiceModel;
    ListSelectionModel selectionModel;
    private ElementSelection systemHolder;
    private TraceListModel timeline;

    static {
        // Static, so these fonts and sizes are shared by every chart.
        JMSCLog.headerFontName = "SansSerif";
        JMSCLog.headerFontStyle = 1;
        JMSCLog.headerFontSize = 12;
        JMSCLog.headerHeight = 18;
        JMSCLog.timeLineFontName = "SansSerif";
        JMSCLog.timeLineFontSize = 9;
        JMSCLog.timeLineWidth = 16;
        JMSCLog.logStateFontName = "SansSerif";
        JMSCLog.logStateFontStyle = 0;
        JMSCLog.logStateFontSize = 12;
        JMSCLog.logMessageFontName = "SansSerif";
        JMSCLog.logMessageFontStyle = 0;
        JMSCLog.logMessageFontSize = 10;
        JMSCLog.logEventHeight = 30;
        JMSCLog.logEventMargin = 5;
        JMSCLog.logRoundCorner = 5;
        JMSCLog.logTopMargin = 10;
        JMSCLog.logLeftMargin = 10;
        JMSCLog.logEventHorizontalSpacing = 10;
        // The arrow length is twice the corner radius and its width a third of that. With a radius
        // of 5 this gives 10 and 3 (integer division).
        JMSCLog.logArrowLength = JMSCLog.logRoundCorner << 1;
        JMSCLog.logArrowWidth = JMSCLog.logArrowLength / 3;
        try {
            // Registers the class under the key "msc" by its full name. If the name cannot be
            // resolved, the error is only printed and registration is skipped.
            ClassRegistrar.register(Class.forName("com.talvitec.gui.simulator.JMSCLog"), "msc");
        } catch (final ClassNotFoundException e) {
            System.err.println("Do not obfuscate com.talvitec.gui.simulator.JMSCLog");
        }
    }

    /**
     * Reverses the static registration. A lookup failure is ignored.
     */
    public static void unregister() {
        try {
            ClassRegistrar.unregister(Class.forName("com.talvitec.gui.simulator.JMSCLog"), "msc");
        } catch (final ClassNotFoundException e) {
        }
    }

    public JMSCLog(final ElementSelection systemHolder, final TraceListModel timeline, final ListSelectionModel selectionModel) {
        this.systemHolder = systemHolder;
        this.timeline = timeline;
        // The same model serves as timeline and choice model, so the data listener added below
        // sees timeline changes.
        this.choiceModel = timeline;
        this.selectionModel = selectionModel;
        this.msc = new SequenceChartPanel(this);
        this.header = new SequenceHeaderPanel(this);
        this.setViewportView(this.msc);
        this.setColumnHeaderView(this.header);
        this.choiceModel.addListDataListener(this);
        this.selectionModel.addListSelectionListener(this);
        // A change of the system marks the chart layout invalid.
        systemHolder.addObserver(new ResetFlagObserver(this));
    }

    /**
     * True from the last index onward, including the last index itself.
     */
    final boolean isAfterEnd(final int index) {
        if (index >= this.timeline.getLastIndex()) {
            return true;
        }
        return false;
    }

    final TalvitecSystem getSystem() {
        return (TalvitecSystem)this.systemHolder.getValue();
    }

    /**
     * Any list change needs only a repaint of both panels.
     */
    public void contentsChanged(final ListDataEvent event) {
        this.msc.repaint();
        this.header.repaint();
    }

    public void intervalAdded(final ListDataEvent event) {
        this.msc.repaint();
        this.header.repaint();
    }

    public void intervalRemoved(final ListDataEvent event) {
        this.msc.repaint();
        this.header.repaint();
    }

    /**
     * Only the lowest selected index is shown. An empty selection clears it with -1.
     */
    public void valueChanged(final ListSelectionEvent event) {
        if (this.selectionModel.isSelectionEmpty()) {
            this.msc.setSelectedIndex(-1);
        } else {
            this.msc.setSelectedIndex(this.selectionModel.getMinSelectionIndex());
            this.msc.scrollToSelection();
        }
    }
}
