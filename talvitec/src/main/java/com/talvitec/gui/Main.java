package com.talvitec.gui;

import com.talvitec.engine.Engine;
import com.talvitec.util.error.DialogError;

import java.awt.Component;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts TALVITEC and holds what the whole program shares: the settings, the error reporters and
 * the texts and images of the resource bundle. The public static settings are loaded through
 * TalvitecOptions under the prefix "main".
 */
public class Main {
    /** The demo version disables saving. */
    public static final boolean demo = false;

    /** Directory of the server program, ending with a separator, or "". */
    public static String enginePath = "";

    /** File name of the server program, started in local mode. */
    public static String engineName = "server";

    public static String serverHost = Engine.DEFAULT_HOST;

    public static int serverPort = Engine.DEFAULT_PORT;

    /** Only start the local server program. */
    public static boolean nativeOnly = false;

    /** Only connect to the server by socket. */
    public static boolean serverOnly = false;

    public static boolean antialias = true;

    public static double defaultEditorZoom = 1.0;

    /** What the PostScript and FIG export draw. */
    public static PsOptions psOpt = new PsOptions();

    public static DialogError infoError = new DialogError("Error",
            JOptionPane.ERROR_MESSAGE);

    /** Asks a Yes/No question; true means yes. */
    public static DialogError choiceError = new DialogError("Question",
            JOptionPane.QUESTION_MESSAGE);

    public static DialogError warning = new DialogError("Warning",
            JOptionPane.WARNING_MESSAGE);

    public static DialogError internalError = new DialogError("Internal Error",
            JOptionPane.ERROR_MESSAGE);

    /** Texts and image paths by key, e.g. "undoAction.Menu". */
    private static ResourceBundle resources = ResourceBundle
            .getBundle("locale.SystemInspector");

    /** The resource text for the key, or null when there is none. */
    public static String getResourceString(String key) {
        try {
            return resources.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /** The class path resource named by the resource text for the key, or null. */
    public static URL getResource(String key) {
        String path = getResourceString(key);
        return (path == null) ? null : Main.class.getClassLoader().getResource(path);
    }

    /** Shows the resource text for the key in a message dialog. */
    public static void showMessageDialog(Component parent, String key,
            int messageType) {
        JOptionPane.showMessageDialog(parent, getResourceString(key), "TALVITEC",
                messageType);
    }

    /** Shows the text in a message dialog. */
    public static void showMessage(String text) {
        JOptionPane.showMessageDialog(null, text, "TALVITEC",
                JOptionPane.INFORMATION_MESSAGE);
    }

    public static String getVersion() {
        return "TALVITEC 3.5.3";
    }

    /**
     * Loads the saved settings, then the "-name value" pairs of the command line over them (for
     * example "-serverPort 2350"), and opens the main window on a new system behind the splash
     * screen.
     */
    public static void main(String[] args) throws Exception {
        TalvitecOptions.loadOptionsInto(Main.class, "main");
        Properties given = new Properties();
        for (int i = 0; i + 1 < args.length; i += 2) {
            given.setProperty("main." + args[i].substring(1), args[i + 1]);
        }
        TalvitecOptions.loadOptionsInto(Main.class, "main", given);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                SplashScreen splash = new SplashScreen(new ImageIcon(),
                        "Starting " + getVersion() + "...");
                splash.centerOnScreen();
                splash.setVisible(true);
                SystemInspector inspector = new SystemInspector();
                inspector.newSystem();
                inspector.setSize(1000, 720);
                SystemInspector.placeMiddle(inspector);
                inspector.setVisible(true);
                splash.dispose();
            }
        });
    }
}
