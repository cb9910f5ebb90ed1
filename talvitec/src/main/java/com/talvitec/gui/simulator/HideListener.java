/*
 * Popup menu item handler that asks the simulator to hide the process whose name is this panel's
 * processName.
 */
package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideListener implements ActionListener {
    private PTDisplayPanel panel;

    HideListener(final PTDisplayPanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        this.panel.simulator.hideProcess(this.panel.processName);
    }
}
