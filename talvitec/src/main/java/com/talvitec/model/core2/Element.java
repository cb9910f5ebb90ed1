package com.talvitec.model.core2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the model tree. An element holds named properties and falls back on its prototype for
 * those it does not hold itself. Listeners of an element also hear the events of every element
 * that has it as prototype. Identity equals and hashCode are kept, since views hash elements.
 */
public abstract class Element implements Cloneable {
	private static final Pattern STEP = Pattern.compile("([^:/]*)([:/])");

	protected Element prototype;
	protected Element parent;
	protected LinkedHashMap<String, Property> properties;
	protected Vector<EventListener> listeners;

	protected Element(Element prototype) {
		this.prototype = prototype;
	}

	public Element getPrototype() {
		return prototype;
	}

	public void setPrototype(Element prototype) {
		this.prototype = prototype;
	}

	public Element getParent() {
		return parent;
	}

	/**
	 * Null while the element is not part of a document; such elements fire no events.
	 */
	public Document getDocument() {
		return parent == null ? null : parent.getDocument();
	}

	/**
	 * The nearest template above this element, or null when there is none.
	 */
	public Template getTemplate() {
		return parent == null ? null : parent.getTemplate();
	}

	public Property getLocalProperty(String name) {
		return properties == null ? null : properties.get(name);
	}

	public boolean isPropertyLocal(String name) {
		return getLocalProperty(name) != null;
	}

	/**
	 * The local property, or else the one inherited along the prototype chain.
	 */
	public Property getProperty(String name) {
		Property property = getLocalProperty(name);
		Element proto = getPrototype();
		return property == null && proto != null ? proto.getProperty(name) : property;
	}

	public Object getPropertyValue(String name) {
		Property property = getProperty(name);
		return property == null ? null : property.getValue();
	}

	/**
	 * Sets the local property and returns it. A null value removes the local property, so the
	 * inherited value shows again.
	 */
	public Property setProperty(String name, Object value) {
		Property property = getLocalProperty(name);
		if (value == null) {
			if (property != null)
				removeProperty(property);
			return null;
		}
		if (property == null)
			return putProperty(new Property(name, value));
		Object old = property.value;
		property.value = value;
		property.fireChanged(old, value);
		return property;
	}

	/**
	 * Key/value pairs. In a key, "a:b" is property b of property a (created when missing) and
	 * "a/b" is property b of the element held as the value of a.
	 */
	public void setProperties(Object[] pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			String key = (String) pairs[i];
			Element element = this;
			Matcher step = STEP.matcher(key);
			int end = 0;
			while (step.find()) {
				String name = step.group(1);
				if (step.group(2).equals("/")) {
					element = (Element) element.getPropertyValue(name);
				} else {
					Property property = element.getLocalProperty(name);
					element = property != null ? property : element.putProperty(new Property(name, null));
				}
				end = step.end();
			}
			element.setProperty(key.substring(end), pairs[i + 1]);
		}
	}

	public boolean hasFlag(String name) {
		return Boolean.TRUE.equals(getPropertyValue(name));
	}

	public int getX() {
		return ((Integer) getPropertyValue("x")).intValue();
	}

	public int getY() {
		return ((Integer) getPropertyValue("y")).intValue();
	}

	public void addListener(EventListener listener) {
		if (listeners == null)
			listeners = new Vector<EventListener>();
		listeners.add(listener);
	}

	public void removeListener(EventListener listener) {
		if (listeners != null)
			listeners.remove(listener);
	}

	public void accept(Visitor visitor) throws Exception {
		visitor.visitElement(this);
	}

	/**
	 * Runs the visitor with any checked exception wrapped in a RuntimeException.
	 */
	public void acceptSafe(Visitor visitor) {
		try {
			accept(visitor);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A deep copy of the element and its properties, without parent and listeners.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Element copy = (Element) super.clone();
		copy.parent = null;
		copy.listeners = null;
		copy.properties = null;
		for (Property property : getLocalProperties()) {
			Property value = (Property) property.clone();
			if (copy.properties == null)
				copy.properties = new LinkedHashMap<String, Property>();
			copy.properties.put(value.getName(), value);
			value.parent = copy;
		}
		return copy;
	}

	Collection<Property> getLocalProperties() {
		return properties == null ? new ArrayList<Property>() : new ArrayList<Property>(properties.values());
	}

	/**
	 * Attaches the property object itself (with its sub-properties), replacing a local one of
	 * the same name.
	 */
	Property putProperty(Property property) {
		if (properties == null)
			properties = new LinkedHashMap<String, Property>();
		Property old = properties.put(property.getName(), property);
		property.parent = this;
		property.fireChanged(old == null ? null : old.value, property.value);
		return property;
	}

	/**
	 * The event fires while the property still has its parent, then it is detached.
	 */
	void removeProperty(Property property) {
		property.fireChanged(property.value, null);
		properties.remove(property.getName());
		property.parent = null;
	}

	/**
	 * Delivers an event to the listeners of this element and then of each prototype above it.
	 */
	void fire(Consumer<EventListener> event) {
		for (Element element = this; element != null; element = element.getPrototype())
			if (element.listeners != null)
				for (EventListener listener : new ArrayList<EventListener>(element.listeners))
					event.accept(listener);
	}
}
