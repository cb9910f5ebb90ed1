/*
 * Popup menu item handler that multiplies the panel's zoom by 1.2 via increaseZoom, for example
 * 1.0 to 1.2 to 1.44.
 */
package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ZoomInListener implements ActionListener {
    private PTDisplayPanel panel;

    ZoomInListener(final PTDisplayPanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        this.panel.increaseZoom();
    }
}
