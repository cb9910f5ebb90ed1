package com.talvitec.model.core2;

/**
 * Also goes into the elements held as property values, such as the "#template", "#location",
 * "#edge" and "#nail" prototypes of a prototype document.
 */
public class PrototypeVisitor extends AbstractVisitor {
	@Override
	public void visitProperty(Property property) throws Exception {
		super.visitProperty(property);
		if (property.getValue() instanceof Element)
			((Element) property.getValue()).accept(this);
	}
}
