package com.talvitec.model.core2;

/**
 * Several commands as one undo step: executed in order, undone in reverse order.
 */
public class CompoundCommand extends Command {
	protected Command[] commands;

	public CompoundCommand(Command... commands) {
		this.commands = commands;
	}

	@Override
	public void execute() {
		for (Command command : commands)
			command.execute();
	}

	@Override
	public void undo() {
		for (int i = commands.length - 1; i >= 0; i--)
			commands[i].undo();
	}
}
