package com.talvitec.gui.verifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * Listener for boolean engine options.
 */
final class BooleanItemListener implements ActionListener {

    /** The option set of the boolean option. */
    private Options owner;

    /** Constructor. */
    BooleanItemListener(Options owner) {
        this.owner = owner;
    }

    /** Option changed. */
    public final void actionPerformed(ActionEvent ae) {
        // The cast requires this listener to be attached only to check-box menu items.
        JCheckBoxMenuItem source = (JCheckBoxMenuItem) ae.getSource();
        boolean state = source.getState();
        // The action command is the option name and the state is stored as "1" or "0" before
        // listeners are notified.
        owner.setOption(ae.getActionCommand(), state ? "1" : "0");
        owner.fireOptionsChanged(new OptionsChangedEvent(owner));
    }

} // BooleanItemListener
