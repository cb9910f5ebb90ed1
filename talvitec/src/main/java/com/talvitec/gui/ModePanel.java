package com.talvitec.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * A split pane with a titled side component on the left and a main area on the right. The
 * divider's arrows hide and show the side component.
 */
public class ModePanel extends JSplitPane {

    public ModePanel() {
        super(HORIZONTAL_SPLIT);
        setOneTouchExpandable(true);
    }

    /** Sets the side component, shown under the title. */
    public void setLeftComponent(Component c, String title) {
        JPanel side = new JPanel(new BorderLayout());
        side.setBorder(BorderFactory.createTitledBorder(title));
        side.add(c, BorderLayout.CENTER);
        setLeftComponent(side);
    }

    public void setMainArea(Component c) {
        setRightComponent(c);
    }

    /** Called when the program closes; the panel holds nothing to save and agrees. */
    public boolean closing() {
        return true;
    }
}
