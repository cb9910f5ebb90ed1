package com.talvitec.model.core2;

import com.talvitec.gui.canvas.GraphicsElement;

import java.awt.Color;

/**
 * The default prototype tree of a document: "#template", whose value holds "#location" and
 * "#edge", which holds "#nail", with the label properties and the defaults every location, edge
 * and nail falls back on. Labels default to empty text at (0, 0) with the editor's font and
 * colours.
 */
public class PrototypeDocument extends Document {
	public PrototypeDocument() {
		Template template = new Template(null);
		Location location = new Location(null);
		Edge edge = new Edge(null);
		Nail nail = new Nail(null);

		define(this, "#template", template);
		define(this, "declaration", "");
		define(this, "instantiation", "");
		define(this, "system", "");

		define(template, "#location", location);
		define(template, "#edge", edge);
		define(template, "name", "");
		define(template, "parameter", "");
		define(template, "declaration", "");

		define(location, "x", 0);
		define(location, "y", 0);
		define(location, "init", Boolean.FALSE);
		define(location, "urgent", Boolean.FALSE);
		define(location, "committed", Boolean.FALSE);
		label(location, "name", GraphicsElement.STATE_LABEL_COL);
		label(location, "invariant", GraphicsElement.INVARIANT_COL);

		define(edge, "#nail", nail);
		label(edge, "select", GraphicsElement.LABEL_COL);
		label(edge, "guard", GraphicsElement.GUARD_COL);
		label(edge, "synchronisation", GraphicsElement.SYNC_COL);
		label(edge, "assignment", GraphicsElement.ASSIGN_COL);

		define(nail, "x", 0);
		define(nail, "y", 0);
	}

	/**
	 * Unlike setProperty, a null value here still creates the property.
	 */
	private static Property define(Element element, String name, Object value) {
		return element.putProperty(new Property(name, value));
	}

	private static void label(Element element, String name, Color color) {
		Property label = define(element, name, "");
		define(label, "x", 0);
		define(label, "y", 0);
		define(label, "errors", null);
		define(label, "font", GraphicsElement.FONT);
		define(label, "color", color);
	}
}
