package com.talvitec.gui.verifier;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * This class represents a renderer for the status display for verifications.
 */
final class StatusCellRenderer extends DefaultListCellRenderer {

    /** Reference to the verifier. */
    private Verifier verifier;

    StatusCellRenderer(Verifier verifier) {
        this.verifier = verifier;
    }

    public final Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
        // The super call resets the foreground on every render, so only matching messages keep a
        // color.
        super.getListCellRendererComponent(list, value, index, isSelected,
                cellHasFocus);
        // White is used for null values. Selected rows keep the selection background.
        setBackground(isSelected ? list.getSelectionBackground() : Color.white);
        if (value != null) {
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            // Red text for errors or killed engine
            if (((String) value).equals(Verifier.locale
                    .getString("v_propertyNotSatisfied"))
                    || ((String) value).equals(Verifier.locale
                            .getString("v_killing"))) {
                setForeground(Color.red);
            }
            // Green text for success
            if (((String) value).equals(Verifier.locale
                    .getString("v_propertySatisfied"))) {
                setForeground(Color.green.darker());
            }
            // Dark yellow text for partly success
            if (((String) value).equals(Verifier.locale
                    .getString("v_propertyMaybeSatisfied"))) {
                setForeground(Color.yellow.darker());
            }
            // Grey text for clearer indication
            if (((String) value).startsWith("Established")) {
                setForeground(new Color(130, 130, 130));
            }
            // Repaints the query list on every status render so query icons show new statuses.
            verifier.queryList.repaint();
        }
        return this;
    }

} // StatusCellRenderer
