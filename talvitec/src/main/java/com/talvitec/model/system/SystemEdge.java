package com.talvitec.model.system;

import com.talvitec.model.core2.Edge;

/**
 * One edge of one process. The index is its number on the wire: its position among the
 * template's edges. The name is the edge's synchronisation label for this process, e.g. "go!",
 * or null or empty when it has none.
 */
public class SystemEdge {

	private Process process;
	private int index;
	private String name;
	private Edge edge;

	SystemEdge(Process process, int index, String name, Edge edge) {
		this.process = process;
		this.index = index;
		this.name = name;
		this.edge = edge;
	}

	public Process getProcess() {
		return process;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public Edge getEdge() {
		return edge;
	}

}
