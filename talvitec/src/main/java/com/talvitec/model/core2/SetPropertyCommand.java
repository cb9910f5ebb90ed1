package com.talvitec.model.core2;

/**
 * Sets a property of an element; a null value removes the local property. Undo brings back the
 * old local property object with its sub-properties, or removes the property when it was not
 * local before.
 */
public class SetPropertyCommand extends Command {
	protected Element element;
	protected String name;
	protected Object value;
	protected Property old;
	protected Object oldValue;

	public SetPropertyCommand(Element element, String name, Object value) {
		this.element = element;
		this.name = name;
		this.value = value;
	}

	@Override
	public void execute() {
		old = element.getLocalProperty(name);
		oldValue = old == null ? null : old.getValue();
		element.setProperty(name, value);
	}

	@Override
	public void undo() {
		if (old == null)
			element.setProperty(name, null);
		else if (element.getLocalProperty(name) != old)
			element.putProperty(old);
		else
			element.setProperty(name, oldValue);
	}
}
