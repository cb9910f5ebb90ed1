package com.talvitec.model.system;

import com.talvitec.model.core2.Location;

/**
 * The edges that are taken together in one step, at most one per process. A synchronisation
 * lists the sender's edge first and the receivers' edges after it.
 */
public class SystemTransition {

	private SystemEdge[] edges;

	/**
	 * A null array is taken as no edges.
	 */
	public SystemTransition(SystemEdge[] edges) {
		this.edges = edges != null ? edges : new SystemEdge[0];
	}

	public SystemEdge[] getEdges() {
		return edges;
	}

	public int getSize() {
		return edges.length;
	}

	public SystemEdge getEdge(int i) {
		return edges[i];
	}

	public boolean involvesProcess(int process) {
		for (SystemEdge edge : edges) {
			if (edge.getProcess().getIndex() == process) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One line "process edge" per edge, with no newline after the last, e.g. "0 0\n1 0".
	 */
	public String getTextualFormat() {
		StringBuffer s = new StringBuffer();
		for (SystemEdge edge : edges) {
			if (s.length() > 0) {
				s.append('\n');
			}
			s.append(edge.getProcess().getIndex());
			s.append(' ');
			s.append(edge.getIndex());
		}
		return s.toString();
	}

	/**
	 * The edges as process, source and target, e.g. "(Sender.A->B, R.W->D)". An unnamed location
	 * prints as "-".
	 */
	public String traceFormat() {
		StringBuffer s = new StringBuffer("(");
		for (SystemEdge edge : edges) {
			if (s.length() > 1) {
				s.append(", ");
			}
			s.append(edge.getProcess().getName() + ".");
			s.append(name(edge.getEdge().getSource()) + "->" + name(edge.getEdge().getTarget()));
		}
		s.append(")");
		return s.toString();
	}

	private static String name(Location location) {
		String name = (String)location.getPropertyValue("name");
		return name != null && name.length() != 0 ? name : "-";
	}

	public String toString() {
		return traceFormat();
	}

}
