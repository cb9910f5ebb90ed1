/*
 * Flow layout whose preferred width is that of its widest visible component, so components wrap
 * into rows instead of widening the container; the actual laying out stays with FlowLayout.
 */
package com.talvitec.gui.simulator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

public final class LineFlowLayout extends FlowLayout {
    public LineFlowLayout(final int align, final int hgap, final int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public final Dimension preferredLayoutSize(final Container container) {
        Dimension size;
        synchronized (container.getTreeLock()) {
            size = new Dimension(0, 0);
            int count = container.getComponentCount();
            for (int i = 0; i < count; i++) {
                Component component;
                if ((component = container.getComponent(i)).isVisible()) {
                    Dimension preferredSize = component.getPreferredSize();
                    size.width = Math.max(size.width, preferredSize.width);
                }
            }
            int rowHeight = 0;
            int rowWidth = 0;
            // Rows are packed against that width. Example: widths 40, 30, 50 with heights 10, 20,
            // 15 give width 50 and three rows, so the height is 10 + 20 + 15 plus two vertical
            // gaps between rows.
            for (int i = 0; i < count; i++) {
                Component component;
                if ((component = container.getComponent(i)).isVisible()) {
                    Dimension preferredSize = component.getPreferredSize();
                    // Horizontal gaps between components do not count in this fit test.
                    if (rowWidth + preferredSize.width > size.width) {
                        size.height += getVgap() + rowHeight;
                        rowWidth = 0;
                        rowHeight = 0;
                    }
                    rowHeight = Math.max(rowHeight, preferredSize.height);
                    rowWidth += preferredSize.width;
                }
            }
            size.height += rowHeight;
            Insets insets = container.getInsets();
            // Both outer gaps are added on each axis.
            size.width += insets.left + insets.right + (getHgap() << 1);
            size.height += insets.top + insets.bottom + (getVgap() << 1);
        }
        return size;
    }
}
