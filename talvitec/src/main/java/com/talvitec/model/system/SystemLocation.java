package com.talvitec.model.system;

import com.talvitec.model.core2.Location;

/**
 * One location of one process. The index is its number on the wire: its position among the
 * template's locations.
 */
public class SystemLocation {

	private Process process;
	private int index;
	private Location location;

	SystemLocation(Process process, int index, Location location) {
		this.process = process;
		this.index = index;
		this.location = location;
	}

	public Process getProcess() {
		return process;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * The location's name, which may be null or empty.
	 */
	public String getName() {
		return (String)location.getPropertyValue("name");
	}

	public Location getLocation() {
		return location;
	}

}
