package com.talvitec.model.core2;

/**
 * Sets a label; a label that is new gets its "x" and "y" (absolute) before it appears.
 */
public class SetPropertyWithPositionCommand extends SetPropertyCommand {
	protected int x;
	protected int y;

	public SetPropertyWithPositionCommand(Element element, String name, Object value, int x, int y) {
		super(element, name, value);
		this.x = x;
		this.y = y;
	}

	@Override
	public void execute() {
		if (value == null || element.isPropertyLocal(name)) {
			super.execute();
		} else {
			old = null;
			Property label = new Property(name, value);
			label.setProperty("x", x);
			label.setProperty("y", y);
			element.putProperty(label);
		}
	}
}
