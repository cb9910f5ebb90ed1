package com.talvitec.model.core2;

/**
 * Moves one end of an edge while it is dragged. The change is made at once; commit puts the
 * command on the document's undo list. Dragged into empty space, the end becomes a temporary
 * nail; released there, that nail stays and the end keeps its location.
 */
public abstract class SetEndPointCommand extends Command {
	protected Document document;
	protected Edge edge;
	protected Location original;
	protected Location end;
	protected Nail nail;
	protected boolean applied = true;

	protected SetEndPointCommand(Document document, Edge edge) {
		this.document = document;
		this.edge = edge;
		original = getEnd();
	}

	abstract Location getEnd();

	abstract void setEnd(Location location);

	/**
	 * Inserts the nail at this end of the edge.
	 */
	abstract void insertNail(Nail nail);

	public void setEndPoint(Location location) {
		if (nail != null)
			edge.remove(nail);
		nail = null;
		setEnd(location);
	}

	/**
	 * Turns the end into a nail at (x, y) and returns that nail.
	 */
	public Nail convertToNail(int x, int y) {
		nail = edge.createNail();
		moveNailTo(x, y);
		insertNail(nail);
		return nail;
	}

	public void moveNailTo(int x, int y) {
		nail.setProperty("x", x);
		nail.setProperty("y", y);
	}

	public void commit() {
		if (getEnd() == null)
			setEnd(original);
		end = getEnd();
		document.execute(this);
	}

	@Override
	public void execute() {
		if (!applied) {
			setEnd(end);
			if (nail != null)
				insertNail(nail);
		}
		applied = true;
	}

	@Override
	public void undo() {
		if (nail != null)
			edge.remove(nail);
		setEnd(original);
		applied = false;
	}
}
