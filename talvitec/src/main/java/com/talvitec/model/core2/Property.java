package com.talvitec.model.core2;

/**
 * A named value owned by an element. It is an element itself, with properties of its own (label
 * position, errors, font, colour). Its prototype is the property of the same name of its owner's
 * prototype.
 */
public class Property extends Element {
	protected String name;
	protected Object value;

	Property(String name, Object value) {
		super(null);
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public Element getPrototype() {
		Element proto = parent == null ? null : parent.getPrototype();
		return proto == null ? null : proto.getProperty(name);
	}

	@Override
	public void accept(Visitor visitor) throws Exception {
		visitor.visitProperty(this);
	}

	/**
	 * Tells the listeners that the value changed from old to value; a null old value means the
	 * property appeared, a null value that it went.
	 */
	void fireChanged(Object old, Object value) {
		if (getDocument() != null)
			fire(l -> l.propertyChanged(this, name, old, value));
	}
}
