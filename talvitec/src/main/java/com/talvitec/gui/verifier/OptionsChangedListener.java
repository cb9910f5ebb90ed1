/*
 * Callback for Options, called after a menu change or a load.
 */
package com.talvitec.gui.verifier;

import java.util.EventListener;

public interface OptionsChangedListener extends EventListener {
	public void optionsChanged(OptionsChangedEvent e);
}
