/*
 * Prototype visitor that calls visitTreeNode, with the label, on each element carrying a
 * "#tree.label" property, then continues the base traversal.
 */
package com.talvitec.gui.tree;

import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.PrototypeVisitor;

abstract class TreeVisitor extends PrototypeVisitor {

	public void visitElement(Element element) throws Exception {
		String label = (String)element.getPropertyValue("#tree.label");
		if (label != null) {
			visitTreeNode(element, label);
		}
		super.visitElement(element);
	}

	public abstract void visitTreeNode(Element element, String label);

}
