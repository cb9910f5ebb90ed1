package com.talvitec.gui.simulator;

import com.talvitec.gui.Main;
import com.talvitec.gui.canvas.SimulationLabelViewHandler;
import com.talvitec.gui.canvas.SimulationLocationViewHandler;
import com.talvitec.gui.canvas.SimulationTransitionViewHandler;
import com.talvitec.gui.canvas.TemplateView;
import com.talvitec.gui.canvas.TemplateViewHandler;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Template;
import com.talvitec.model.system.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Shows one process's template as a graph under a title bar. A right press, or one with Alt or
 * Meta held, opens a popup with zoom, hide and export.
 */
public final class PTDisplayPanel extends JPanel implements MouseListener {
    private static ResourceBundle bundle;
    String processName;
    TemplateView view;
    Template template;
    Translator translator;
    Simulator simulator;
    private SimulationLocationViewHandler locationView;
    private SimulationTransitionViewHandler edgeView;

    public PTDisplayPanel(final Simulator simulator, final String processName, final Template template, Translator translator) {
        super(new BorderLayout());
        this.setBorder(new LineBorder(Color.black));
        this.simulator = simulator;
        this.processName = processName;
        this.translator = translator;
        this.locationView = new SimulationLocationViewHandler(10);
        this.edgeView = new SimulationTransitionViewHandler(8);
        // The handlers are handed to the view in this order. edgeView and locationView are kept
        // as fields so setLocation and setEdge can move the highlight later.
        final TemplateViewHandler[] handlers = {new SimulationLabelViewHandler(10, "#location", "name", this.translator), new SimulationLabelViewHandler(10, "#location", "invariant", this.translator), new SimulationLabelViewHandler(10, "#edge", "select", this.translator), new SimulationLabelViewHandler(10, "#edge", "guard", this.translator), new SimulationLabelViewHandler(10, "#edge", "assignment", this.translator), new SimulationLabelViewHandler(10, "#edge", "synchronisation", this.translator), this.edgeView, this.locationView};
        this.view = new TemplateView(handlers);
        this.view.addMouseListener(this);
        final JPanel panel = new JPanel();
        panel.add(this.view);
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        panel.setBackground(Color.white);
        final JLabel label = new JLabel(this.processName);
        label.setBorder(new EmptyBorder(1, 3, 1, 3));
        label.setOpaque(true);
        label.setBackground(new Color(230, 230, 230, 230));
        label.setForeground(new Color(49, 101, 255));
        label.setFont(new Font("SansSerif", Font.BOLD, 12));
        this.add(label, "North");
        this.add(panel, "Center");
        this.setTemplate(template);
    }

    /**
     * Highlights the process's current location; null clears the highlight.
     */
    public final void setLocation(final Location location) {
        this.locationView.setCurrent(location);
    }

    /**
     * Highlights the edge the selected transition takes in this process; null clears it.
     */
    public final void setEdge(final Edge edge) {
        this.edgeView.setCurrent(edge);
    }

    public final void increaseZoom() {
        // Each step multiplies the zoom by 1.2 with no upper bound, e.g. 1.0 to 1.2 to 1.44.
        this.setZoom(1.2 * this.view.getZoom());
    }

    public final void decreaseZoom() {
        // Divides by 1.2 but never goes below 0.25, e.g. 0.27 becomes 0.25 rather than 0.225.
        this.setZoom(Math.max(this.view.getZoom() / 1.2, 0.25));
    }

    public final void normalZoom() {
        this.setZoom(Main.defaultEditorZoom);
    }

    public final void setZoom(final double zoom) {
        this.view.setZoom(zoom);
    }

    public final double getZoom() {
        return this.view.getZoom();
    }

    @Override
    public final Dimension getMinimumSize() {
        // Layout managers are told never to shrink this panel below 160 by 120 pixels.
        return new Dimension(160, 120);
    }

    public final void mousePressed(final MouseEvent mouseEvent) {
        // A right press, or a press with Alt or Meta held, opens the popup.
        if (mouseEvent.isAltDown() || mouseEvent.isMetaDown() || SwingUtilities.isRightMouseButton(mouseEvent)) {
            // The popup title carries the process name, so it shows which panel the actions apply
            // to.
            final JPopupMenu popupMenu = new JPopupMenu(PTDisplayPanel.bundle.getString("si_popup_proc") + " " + this.processName);
            final JMenuItem zoomInItem = new JMenuItem(PTDisplayPanel.bundle.getString("si_mb_view_zoom_zoomIn"));
            popupMenu.add(zoomInItem);
            zoomInItem.addActionListener(new ZoomInListener(this));
            final JMenuItem zoomOutItem = new JMenuItem(PTDisplayPanel.bundle.getString("si_mb_view_zoom_zoomOut"));
            popupMenu.add(zoomOutItem);
            zoomOutItem.addActionListener(new ZoomOutListener(this));
            popupMenu.addSeparator();
            final JMenuItem hideItem = new JMenuItem(PTDisplayPanel.bundle.getString("si_popup_hide"));
            popupMenu.add(hideItem);
            hideItem.addActionListener(new HideListener(this));
            popupMenu.addSeparator();
            final JMenuItem exportItem = new JMenuItem(PTDisplayPanel.bundle.getString("si_popup_export"));
            popupMenu.add(exportItem);
            exportItem.addActionListener(new ExportListener(this));
            // The listener sits on the view, so the event coordinates are already relative to it.
            popupMenu.show(this.view, mouseEvent.getX(), mouseEvent.getY());
        }
    }

    public final void mouseReleased(final MouseEvent mouseEvent) {
    }

    public final void mouseEntered(final MouseEvent mouseEvent) {
    }

    public final void mouseExited(final MouseEvent mouseEvent) {
    }

    public final void mouseClicked(final MouseEvent mouseEvent) {
    }

    public final void setTemplate(final Template template) {
        this.template = template;
        // template must not be null, because its document is read before the view receives it.
        this.view.setDocument(this.template.getDocument());
        this.view.setTemplate(this.template);
    }

    static {
        // Loaded once for the class. A missing bundle fails class initialization, so no panel can
        // be built.
        PTDisplayPanel.bundle = ResourceBundle.getBundle("locale.SystemInspector");
    }
}
