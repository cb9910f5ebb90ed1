/*
 * Shows labels whose text has been passed through a Translator and never marks parse errors, so
 * draw always takes its plain-text branch. The hover order for the owning element is -1.
 */
package com.talvitec.gui.canvas;

import com.talvitec.model.core2.Property;
import com.talvitec.model.system.Translator;

import java.util.Vector;

public class SimulationLabelViewHandler extends LabelViewHandler {
    private Translator translator;

    public SimulationLabelViewHandler(int anOrder, String prototypeName, String propertyName, Translator aTranslator) {
        super(anOrder, prototypeName, propertyName, -1);
        translator = aTranslator;
    }

    @Override
    public String getText(Property label) {
        return translator.translate(super.getText(label));
    }

    @Override
    public Vector getErrors(Property label) {
        return null;
    }
}
