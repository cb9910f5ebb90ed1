package com.talvitec.model.system;

/**
 * A transition together with the state it leads to: one enabled choice, or one step of a trace.
 * The first step of a trace has no edges and leads to the initial state.
 */
public class Transition extends SystemTransition {

	private SystemState target;

	/**
	 * The source is the state the step leaves; the lists keep states by position, so it is not
	 * stored. target is null when the successor is not known.
	 */
	public Transition(SystemState source, SystemEdge[] edges, SystemState target) {
		super(edges);
		this.target = target;
	}

	public SystemState getTarget() {
		return target;
	}

	public String getEdgeDescription() {
		return traceFormat();
	}

}
