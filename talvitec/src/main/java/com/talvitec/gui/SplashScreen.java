/*
 * Borderless window that stacks a centered text label over a background image using an
 * OverlayLayout, sized to its contents when constructed and centerable on the screen.
 */
package com.talvitec.gui;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.OverlayLayout;

public class SplashScreen extends JWindow {

    JLabel statusBar;
    JLabel iconLabel;

    public SplashScreen(ImageIcon backGround, String infoLine) {
        super();
        statusBar = new JLabel(infoLine, JLabel.CENTER);
        statusBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        statusBar.setAlignmentY(Component.BOTTOM_ALIGNMENT);

        iconLabel = new JLabel(backGround);
        iconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        // The label's bottom edge lines up with the point 98.5% down the image, so the text sits
        // just above the image's lower edge.
        iconLabel.setAlignmentY(0.985f);

        JPanel panel = new JPanel();
        panel.setLayout(new OverlayLayout(panel));
        panel.add(statusBar);
        panel.add(iconLabel);

        this.getContentPane().add(panel);

        this.pack();
    }

    public void centerOnScreen () {
        setLocationRelativeTo(null);
    }
}
