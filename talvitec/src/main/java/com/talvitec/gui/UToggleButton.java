package com.talvitec.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * A toggle button that shows and sets its action's selection, kept under
 * ToggleAction.SELECTED_KEY, so that the button follows when the action is selected elsewhere.
 */
public class UToggleButton extends JToggleButton {

    public UToggleButton(final Action action) {
        super(action);
        setSelected(Boolean.TRUE.equals(action.getValue(ToggleAction.SELECTED_KEY)));
        action.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (ToggleAction.SELECTED_KEY.equals(e.getPropertyName())) {
                    setSelected(Boolean.TRUE.equals(e.getNewValue()));
                }
            }
        });
        addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                action.putValue(ToggleAction.SELECTED_KEY, Boolean.valueOf(isSelected()));
            }
        });
    }
}
