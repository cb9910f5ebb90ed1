package com.talvitec.gui.verifier;

import com.talvitec.engine.Engine;
import com.talvitec.engine.QueryFeedback;
import com.talvitec.gui.EngineTask;
import com.talvitec.gui.LayoutBuilder;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.simulator.Simulator;
import com.talvitec.model.core2.Document;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.EventQueue;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Verification module interface.
 */
public class Verification extends EngineTask implements QueryFeedback {

    /** Locale resources bundle for internationalization. */
    static ResourceBundle locale;

    /** A warning message in case of load problems. */
    static String loadWarning;

    /** Reference to the simulator. */
    Simulator simulator;

    /** Reference to verifier. */
    Verifier verifier;

    /** A vector of properties to verify. */
    Vector properties;

    /** Progress dialog. */
    JDialog dialog;

    /** The system inspector. */
    SystemInspector inspector;

    /** Feedback label. */
    JLabel note;

    /** Feedback progress bar. */
    JProgressBar progress;

    /** Update timer. */
    private Timer timer;

    /** Current progress position. */
    volatile int current;

    private Document document;

    /** Initializes locale and resources. */
    static {
        locale = ResourceBundle.getBundle("locale.Verifier");
        loadWarning = locale.getString("v_loadWarning");
    }

    /** Constructor. */
    Verification(SystemInspector inspector, Vector properties,
            Document document) {
        this.inspector = inspector;
        this.verifier = inspector.getVerifier();
        this.simulator = inspector.getSimulator();
        this.properties = properties;
        this.document = document;
        try {
            LayoutBuilder builder = new LayoutBuilder(this);
            // Construct dialog using displayed panel as message
            JOptionPane pane = new JOptionPane(
                    builder.render("xml/VerificationDialog.xml"),
                    JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION,
                    null, new String[]{locale.getString("v_cancel")});
            dialog = pane.createDialog(this.inspector, locale
                    .getString("vd_title"));
            // Listen for users clicking cancel
            pane.addPropertyChangeListener(new CancelOnValueChange(this));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Ticks every 1000 ms while a trace loads. It is started in setLength and stopped in
        // setTrace and when run ends.
        timer = new Timer(1000, new ProgressTimerListener(this));
    }

    @Override
    public final void run(Engine engine) {
        try {
            // Uses the given document if verification is document based
            TalvitecSystem system;
            // A document is passed in only when the inspector has one; otherwise the current
            // system is checked.
            if (document != null) {
                system = inspector.getSystem(document);
            } else {
                system = inspector.getSystem();
            }
            // With no system no query runs, but the finally block still hides the dialog.
            if (system != null) {
                // Serialized once and sent unchanged with every query.
                String allopts = verifier.options.getTextualFormat();
                for (int i = 0; i < properties.size(); i++) {
                    // Create query string and invoke feedback
                    Query query = (Query) properties.get(i);
                    // Posted before the blocking engine call, so the query text and count appear
                    // while it runs.
                    EventQueue.invokeLater(new QueryStartTask(this, i));
                    char result = engine.query(system, allopts, query
                            .getSingleLineQuery(), this);
                    // Transfer result to interface
                    EventQueue.invokeLater(new QueryResultTask(this, query,
                            result));
                }
            }
        } finally {
            // In finally so the dialog is hidden even if a query throws; otherwise the modal
            // showDialog would never return.
            timer.stop();
            EventQueue.invokeLater(new HideDialogTask(this));
        }
    }

    /**
     * Shows the verification progress dialog. This call is blocking until the
     * dialog is closed!
     */
    public final void showDialog() {
        // Modal, so setVisible blocks the calling thread until hideDialog or cancel hides the
        // dialog.
        dialog.setModal(true);
        dialog.setVisible(true);
        dialog.dispose();
        // Cleared so a later hideDialog does nothing to the disposed dialog.
        dialog = null;
    }

    /** Hides the progress dialog. */
    public final void hideDialog() {
        try {
            // Wait for the dialog to be displayed before hiding it!
            // If a fast run hides the dialog before it is shown, the modal setVisible would then
            // block with nothing left to close it.
            Thread.sleep(100);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (dialog != null) {
            dialog.setVisible(false);
        }
    }

    public void setLength(int length) {
        EventQueue.invokeLater(new TraceLoadProgress(this, length));
        // Reset before the timer starts so its first tick does not show an old position.
        current = 0;
        timer.start();
    }

    public void setCurrent(int position) {
        // Written by the engine thread and read on each timer tick on the event thread.
        this.current = position;
    }

    public void setTrace(char result, Vector path, int loop) {
        timer.stop();
        if (path != null) {
            try {
                // Blocks the engine thread until the trace is handled on the event thread; if that
                // call fails the trace is dropped.
                EventQueue.invokeAndWait(new TraceLoadConfirm(this, path, loop));
            } catch (Exception e) {
                return;
            }
        }
    }
}
