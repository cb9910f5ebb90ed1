/*
 * Public mutable boolean flags; Color, ProcessName and ProcessBox default to off, all the others
 * to on.
 */
package com.talvitec.gui;

public class PsOptions {
        public boolean Color = false;
        public boolean Guards = true;
        public boolean Assigns = true;
        public boolean Syncs = true;
        public boolean StateNames = true;
        public boolean Invariants = true;
	public boolean ProcessName = false;
	public boolean ProcessBox = false;
}
