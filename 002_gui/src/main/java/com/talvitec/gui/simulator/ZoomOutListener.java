package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Popup action. ProcessPanel.zoomOut keeps the zoom at or above 0.25.
 */
final class ZoomOutListener implements ActionListener {
    private ProcessPanel panel;

    ZoomOutListener(final ProcessPanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        this.panel.zoomOut();
    }
}
