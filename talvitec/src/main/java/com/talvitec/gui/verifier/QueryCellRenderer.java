package com.talvitec.gui.verifier;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Renders a query of the query list on one line, with the icon of its status.
 */
final class QueryCellRenderer extends DefaultListCellRenderer {

    /** Reference to the verifier. */
    private Verifier verifier;

    /**
     * Icons by status: 1 satisfied, 2 not satisfied, 3 maybe satisfied, 4 unknown. No icon
     * exists for maybe, which shows as unknown.
     */
    private Icon[] icons;

    QueryCellRenderer(Verifier verifier) {
        this.verifier = verifier;
        Icon unknown = new ImageIcon(ClassLoader.getSystemResource(Verifier.UNKNOWN));
        icons = new Icon[] {null,
                new ImageIcon(ClassLoader.getSystemResource(Verifier.OKAY)),
                new ImageIcon(ClassLoader.getSystemResource(Verifier.NOT_OKAY)),
                unknown, unknown};
    }

    public final Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
        Query query = (Query) value;
        // The list shows the queries, or their comments when toggled.
        String text = verifier.queryVisible ? query.getSingleLineQuery()
                : query.getCommentText().replace('\n', ' ');
        super.getListCellRendererComponent(list, text, index, isSelected,
                cellHasFocus);
        setIcon(icons[query.getStatus()]);
        return this;
    }

} // QueryCellRenderer
