package com.talvitec.gui;

import javax.swing.JPanel;

/**
 * The base of a tool pane shown as a tab of the system inspector.
 */
public class ToolPane extends JPanel {
}
