/*
 * Popup menu item handler that asks the panel's simulator to save the panel's template as
 * PostScript, passing the panel itself.
 */
package com.talvitec.gui.simulator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExportListener implements ActionListener {
    private PTDisplayPanel panel;

    ExportListener(final PTDisplayPanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        this.panel.simulator.saveTemplatePostscript(this.panel);
    }
}
