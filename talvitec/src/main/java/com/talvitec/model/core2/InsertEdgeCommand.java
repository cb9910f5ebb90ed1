package com.talvitec.model.core2;

/**
 * Draws a new edge from a source location. The edge is inserted at once, and its loose end is a
 * temporary last nail that move repositions; commit ends the edge at a location, which replaces
 * that nail, and puts the command on the document's undo list.
 */
public class InsertEdgeCommand extends Command {
	protected Template template;
	protected Location source;
	protected Edge edge;
	protected Nail end;
	protected Node after;
	protected Location created;
	protected boolean applied;

	public InsertEdgeCommand(Location source, int x, int y) {
		this.source = source;
		template = source.getTemplate();
		edge = template.createEdge();
		edge.setSource(source);
		end = edge.createNail();
		move(x, y);
		edge.insert(null, end);
		after = template.getLast();
		template.insert(after, edge);
		applied = true;
	}

	public Location getSource() {
		return source;
	}

	/**
	 * Whether the edge has nails besides its loose end.
	 */
	public boolean hasNails() {
		return edge.getFirst() != end;
	}

	/**
	 * Moves the loose end to the absolute position (x, y).
	 */
	public void move(int x, int y) {
		end.setProperty("x", x);
		end.setProperty("y", y);
	}

	/**
	 * Adds a nail at (x, y) before the loose end.
	 */
	public void addNail(int x, int y) {
		Nail nail = edge.createNail();
		nail.setProperty("x", x);
		nail.setProperty("y", y);
		edge.insert(end.previous, nail);
	}

	public void commit(Location target) {
		edge.remove(end);
		edge.setTarget(target);
		template.getDocument().execute(this);
	}

	/**
	 * Ends the edge at a new location at (x, y), placed just before the edge.
	 */
	public void commit(int x, int y) {
		created = template.createLocation();
		created.setProperty("x", x);
		created.setProperty("y", y);
		template.insert(after, created);
		commit(created);
	}

	/**
	 * Takes the edge away again, leaving nothing to undo.
	 */
	public void cancel() {
		template.remove(edge);
	}

	@Override
	public void execute() {
		if (!applied) {
			template.insert(after, edge);
			if (created != null)
				template.insert(after, created);
		}
		applied = true;
	}

	@Override
	public void undo() {
		if (created != null)
			template.remove(created);
		template.remove(edge);
		applied = false;
	}
}
