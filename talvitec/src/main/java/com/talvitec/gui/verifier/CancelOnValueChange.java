package com.talvitec.gui.verifier;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;

/**
 * Stops a verification when the user presses Cancel in its progress dialog or closes it.
 */
final class CancelOnValueChange implements PropertyChangeListener {

    private Verification verification;

    CancelOnValueChange(Verification verification) {
        this.verification = verification;
    }

    public final void propertyChange(PropertyChangeEvent e) {
        // The pane's value is reset to uninitialized each time the dialog is shown.
        if (JOptionPane.VALUE_PROPERTY.equals(e.getPropertyName())
                && e.getNewValue() != JOptionPane.UNINITIALIZED_VALUE) {
            verification.verifier.addStatusMessage(Verification.locale
                    .getString("v_killing"));
            // Killing the connection ends the query in progress; the next check connects and
            // uploads again.
            verification.inspector.getEngine().kill();
        }
    }

} // CancelOnValueChange
