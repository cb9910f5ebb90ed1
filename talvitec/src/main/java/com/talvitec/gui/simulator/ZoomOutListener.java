package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Popup action. PTDisplayPanel.decreaseZoom keeps the zoom at or above 0.25.
 */
final class ZoomOutListener implements ActionListener {
    private PTDisplayPanel panel;

    ZoomOutListener(final PTDisplayPanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        this.panel.decreaseZoom();
    }
}
