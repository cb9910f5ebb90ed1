/*
 * Snaps positions as one undoable step. The first execute walks the template with a visitor and
 * makes one SetPropertyCommand for each local integer "x" or "y". These are wrapped in a
 * CompoundCommand, which later executes and undos replay.
 */
package com.talvitec.model.core2;

import java.util.Vector;

/**
 * Rounds every local "x" and "y" in a template (locations, nails, labels) to the nearest
 * multiple of the snap diameter.
 */
public class SnapCommand extends Command {
	protected Template template;
	protected int diameter;
	protected Command changes;

	public SnapCommand(Template template, int snapDiameter) {
		this.template = template;
		diameter = snapDiameter;
	}

	@Override
	public void execute() {
		// The changes are built only once, so a redo replays the same values and does not snap
		// again.
		if (changes == null) {
			final Vector<Command> commands = new Vector<Command>();
			template.acceptSafe(new AbstractVisitor() {
				@Override
				public void visitElement(Element element) throws Exception {
					snap(element, "x", commands);
					snap(element, "y", commands);
					super.visitElement(element);
				}
			});
			changes = new CompoundCommand(commands.toArray(new Command[commands.size()]));
		}
		changes.execute();
	}

	private void snap(Element element, String name, Vector<Command> commands) {
		Property property = element.getLocalProperty(name);
		// A zero or negative diameter adds no change. With diameter 10, x 23 gives round(2.3) * 10
		// = 20, and x 25 gives round(2.5) * 10 = 30.
		if (diameter > 0 && property != null && property.getValue() instanceof Integer) {
			int value = (Integer) property.getValue();
			commands.add(new SetPropertyCommand(element, name, Math.round((float) value / diameter) * diameter));
		}
	}

	@Override
	public void undo() {
		changes.undo();
	}
}
