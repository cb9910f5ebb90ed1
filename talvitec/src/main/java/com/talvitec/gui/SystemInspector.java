/*
 * Builds the main window: a menu bar, a toolbar and three tabs (editor, simulator, verifier) that
 * share observable pointers to the current document, the selected element and the compiled system.
 * Actions are registered by key in one map before the menus and toolbar look them up, and the
 * editor contributes its own actions to that map. Files are read and written as XML, or as XTA
 * with a sibling .ugi graphics file. Three version counters decide when to prompt for saving, when
 * to upload the document to the engine and when to repeat a syntax check. Engine callbacks arrive
 * off the Swing thread and hand UI and version changes to it with invokeLater, while blocking
 * helpers wait with waitUntilIdle.
 */
package com.talvitec.gui;

import com.talvitec.engine.ConnectionListener;
import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;
import com.talvitec.engine.ErrorListener;
import com.talvitec.engine.Problem;
import com.talvitec.engine.ProtocolException;
import com.talvitec.engine.RequestOptionsInfo;
import com.talvitec.engine.RequestQuit;
import com.talvitec.engine.RequestSyntaxCheck;
import com.talvitec.engine.RequestUpload2;
import com.talvitec.gui.editor.PTEditorTrimmer;
import com.talvitec.gui.simulator.Simulator;
import com.talvitec.gui.verifier.Verifier;
import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.CannotRedoException;
import com.talvitec.model.core2.CannotUndoException;
import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.InsertElementCommand;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.PrototypeDocument;
import com.talvitec.model.core2.Template;
import com.talvitec.model.io2.UGIReader;
import com.talvitec.model.io2.XMLReader;
import com.talvitec.model.io2.XMLWriter;
import com.talvitec.model.io2.XTAReader;
import com.talvitec.model.io2.XTAWriter;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.util.ObservablePointer;
import com.talvitec.util.StringUtils;
import com.talvitec.util.files.FileHandle;
import com.talvitec.util.files.GUIFileFilter;

import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.xml.stream.XMLStreamException;

/**
 * The system inspector main frame. The system inspector is the main window of
 * TALVITEC. It contains three inspectors - the editor, the simulator and the
 * verifier - which allows you to inspect your system in various ways.
 */
public class SystemInspector extends javax.swing.JFrame implements
        ErrorListener, ConnectionListener {
    // Constants

    public static final String TITLE = Main.demo ? "TALVITEC - Demo Version"
            : "TALVITEC";

    private static final int minWidth = 750, minHeight = 550;

    /**
     * The filter instances are compared by identity in complete() to choose the extension added to
     * a save name, so each must remain this single shared instance.
     */
    private static final GUIFileFilter taFilter = new GUIFileFilter("ta",
            "TALVITEC TA File");

    private static final GUIFileFilter xtaFilter = new GUIFileFilter("xta",
            "TALVITEC XTA File");

    private static final GUIFileFilter xmlFilter = new GUIFileFilter("xml",
            "TALVITEC XML File");

    /**
     * The combined filter lists three comma-separated extensions and is offered only when opening
     * or importing, never when saving.
     */
    private static final GUIFileFilter talvitecFilter = new GUIFileFilter(
            "ta,xta,xml", "TALVITEC System");

    // Instance variables

    private Engine engine;

    /**
     * Editor tab; it shares currentDocument and selectedElement with this frame and supplies the
     * drawing-tool actions used on the toolbar.
     */
    private PTEditorTrimmer editor;

    /**
     * Simulator tab; it receives the system pointer, which this frame fills after a successful
     * upload and clears on disconnect.
     */
    private Simulator simulator;

    private Verifier verifier;

    /**
     * Used by both Open Project and Open System; its remembered name is cleared before each
     * dialog.
     */
    private FileHandle loadFile;

    /**
     * Offers only the xta and xml filters, matching saveSystem, which rejects any other extension.
     */
    private FileHandle saveFile;

    private FileHandle importFile;

    /**
     * fileVersion is the document version at the last load or save; a difference means unsaved
     * changes. engineVersion is the version last uploaded, with -1 for none. syntaxVersion is the
     * version last syntax-checked, with -1 forcing a new check, as after a check found errors.
     */
    private int fileVersion;

    /**
     * With the value -1, updateEngine uploads without asking, and updateSystem uploads whenever
     * the document version is not -1.
     */
    private int engineVersion;

    private int syntaxVersion;

    /**
     * Tab indices are fixed by the order of addTab calls in the constructor and recorded in the
     * three pane fields.
     */
    private JTabbedPane tabbedPane;

    private javax.swing.JToolBar toolbar;

    /**
     * Set to 0, 1 and 2 right after each addTab; moving a tab means changing these assignments
     * too.
     */
    private int EDITOR_PANE;

    private int SIMULATOR_PANE;

    private int MC_PANE;

    /**
     * At field initialisation EDITOR_PANE is still the int default 0, which matches the value the
     * constructor gives it later.
     */
    private int curIndex = EDITOR_PANE;

    /**
     * Shared with the editor; loadSystem calls set on it, so every observer sees a newly loaded
     * document.
     */
    private ObservablePointer<Document> currentDocument = new ObservablePointer<Document>();

    private ObservablePointer<Element> selectedElement = new ObservablePointer<Element>();

    /**
     * Filled by a successful upload and cleared on disconnect; getSystem(Document) reads it to
     * decide whether an upload must be forced.
     */
    private ObservablePointer<TalvitecSystem> system = new ObservablePointer<TalvitecSystem>();

    /**
     * Stays null when the help set cannot be found or loaded, and the help action is then
     * disabled.
     */
    private HelpBroker hb;

    /**
     * True from the moment an upload request is queued until one of its callbacks clears it on the
     * Swing thread, so updateEngine does not start a second upload while one is pending.
     */
    private boolean updating = false;

    // ----------------------- Constructor -------------------------------//

    public SystemInspector() {
        super(TITLE);
        // Closing is left to the window listener so that closeInspector can veto it when the user
        // cancels a save prompt.
        setDefaultCloseOperation(javax.swing.JFrame.DO_NOTHING_ON_CLOSE);
        try {
            // Any failure while finding or loading the help set is swallowed and leaves hb null.
            java.net.URL hsURL = javax.help.HelpSet.findHelpSet(null,
                    "com/talvitec/resource/help/help.hs");
            javax.help.HelpSet hs = new javax.help.HelpSet(null, hsURL);
            hb = hs.createHelpBroker();
        } catch (Exception ee) {
            // failed to initialize help
        }

        // Must come before createMenuBar and the toolbar, which fetch actions by key; an
        // unregistered key yields a null action.
        initActions();

        // The bar is created before the simulator and verifier because both receive it through
        // setMenuBar.
        JMenuBar bar = createMenuBar();
        setJMenuBar(bar);

        // Create and setup engine

        engine = new Engine();
        // The server path is the engine directory and the engine file name joined without a
        // separator.
        engine.setServerPath(Main.enginePath + Main.engineName);
        engine.setServerPort(Main.serverPort);
        engine.setServerHost(Main.serverHost);
        // nativeOnly takes priority over serverOnly; with neither set the engine may use both
        // local and server connections.
        engine.setConnectionMode(Main.nativeOnly ? Engine.LOCAL
                : (Main.serverOnly ? Engine.SERVER : Engine.BOTH));
        engine.start();
        engine.addErrorListener(this);
        engine.addConnectionListener(this);

        // Create the three editors.

        editor = new PTEditorTrimmer(this, currentDocument, selectedElement);
        // The select, location, transition and nail tool keys used on the toolbar are not
        // registered in initActions, so they must come from this collection; an editor action with
        // an existing key replaces the entry.
        addActions(editor.getActions());

        simulator = new Simulator(this, system, engine);
        simulator.setMenuBar(bar);

        verifier = new Verifier(this);
        verifier.setMenuBar(bar);

        // Create the 'load file' file chooser.

        loadFile = new FileHandle(this, "Process Template File");
        loadFile.addFilter(taFilter);
        loadFile.addFilter(xtaFilter);
        loadFile.addFilter(xmlFilter);
        loadFile.addFilter(talvitecFilter);

        // Create the 'save file' file chooser.

        saveFile = new FileHandle(this, "Process Template File");
        saveFile.addFilter(xtaFilter);
        saveFile.addFilter(xmlFilter);

        // Create the 'import file' file chooser.

        importFile = new FileHandle(this, "Process Template File");
        importFile.addFilter(taFilter);
        importFile.addFilter(xtaFilter);
        importFile.addFilter(xmlFilter);
        importFile.addFilter(talvitecFilter);

        // Create toolbar

        toolbar = new JToolBar();
        // The group added below makes the four tool toggles mutually exclusive.
        toolbar.setRollover(true);
        toolbar.add(createToolBarButton("newSystemAction"));
        toolbar.add(createToolBarButton("openProjectAction"));
        toolbar.add(createToolBarButton("saveSystemAction"));
        toolbar.addSeparator();
        toolbar.add(createToolBarButton("zoomToFitAction"));
        toolbar.add(createToolBarButton("zoomInAction"));
        toolbar.add(createToolBarButton("zoomOutAction"));
        toolbar.addSeparator();

        ButtonGroup group = new ButtonGroup();

        AbstractButton button = createToolBarToggleButton("selectToolAction");
        group.add(button);
        toolbar.add(button);

        button = createToolBarToggleButton("locationToolAction");
        group.add(button);
        toolbar.add(button);

        button = createToolBarToggleButton("transitionToolAction");
        group.add(button);
        toolbar.add(button);

        button = createToolBarToggleButton("nailToolAction");
        group.add(button);
        toolbar.add(button);

        // Put it all together.

        getContentPane().setLayout(new java.awt.BorderLayout());
        tabbedPane = new javax.swing.JTabbedPane();
        // The indices recorded after each addTab must match the order of these calls, since every
        // zoom action and the tab listener compare against them.
        tabbedPane.addTab("System Editor ", null, editor,
                "Edit system description.");
        EDITOR_PANE = 0;
        tabbedPane.addTab("Simulator     ", null, simulator,
                "Examine dynamic behavior of system.");
        SIMULATOR_PANE = 1;
        tabbedPane.addTab("Verifier      ", null, verifier,
                "Model check and edit system requirements.");
        MC_PANE = 2;

        // Zoom to fit is enabled only on the editor tab, and moving from the editor straight to
        // the simulator offers to upload the edited model.
        tabbedPane.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent ce) {
                int idx = tabbedPane.getSelectedIndex();
                getAction("zoomToFitAction")
                        .setEnabled(idx == EDITOR_PANE);
                if (idx == SIMULATOR_PANE && curIndex == EDITOR_PANE) {
                    // Deferred so that the tab switch finishes before updateEngine possibly shows
                    // a dialog and blocks on the engine connection.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updateEngine();
                        }
                    });
                }
                // Keeps the previous tab for the next change; a switch from the verifier to the
                // simulator therefore does not trigger an upload.
                curIndex = idx;
            }
        });

        getContentPane().add(tabbedPane, java.awt.BorderLayout.CENTER);
        getContentPane().add(toolbar, java.awt.BorderLayout.NORTH);

        // Every window close goes through closeInspector, which may refuse to exit.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                closeInspector();
            }
        });

        // Open the system editor on startup

        tabbedPane.setSelectedIndex(EDITOR_PANE);
    }

    // ----------------------- Engine --------------------------//

    public void updateEngine() {
        // Shown only when an earlier upload exists and the document changed since then.
        String msg = "The model in the editor is different from\nthe model uploaded to the server. Do you\nwant to upload the model now?";
        // Pending text edits are flushed first so that they count toward the version compared
        // below.
        editor.purgeTextEditor();
        // Uploads when no upload is pending and the versions differ: with engineVersion -1 it
        // uploads silently, otherwise only if the user agrees; for example engineVersion 5 against
        // document version 6 asks first.
        if (!updating
                && getDocument().getVersion() != engineVersion
                && (engineVersion == -1 || Main.choiceError
                        .errorMessage(msg))) {
            updateSystem();
        }
    }

    /**
     * Returns false only when an upload was needed and connecting failed; true means the engine is
     * current or an upload has been queued, not that it has finished.
     */
    public boolean updateSystem() {
        editor.purgeTextEditor();
        if (engineVersion != getDocument().getVersion() && !uploadToEngine()) {
            return false;
        }
        return true;
    }

    // ----------------------- Properties & Actions --------------------------//

    public Document getDocument() {
        // Returns whatever the shared pointer holds; callers that dereference it rely on a
        // document having been loaded.
        return currentDocument.get();
    }

    /** The current document, which keeps the undo and redo history. */
    public Document getUndoManager() {
        // Undo and redo history live on the document itself, so a new document brings a fresh
        // history.
        return getDocument();
    }

    /**
     * Maps each action command key to its action; addAction fills it and getAction reads it.
     */
    private Map actions = new HashMap();

    /**
     * Looks up a resource named key + "." + property, for example undoAction.Name, and stores it
     * only when present, so missing resources leave the value unset.
     */
    private void resolveActionProperty(Action action, String key,
            String property) {
        String s = Main.getResourceString(key + "." + property);
        if (s != null) {
            action.putValue(property, s);
        }
    }

    /**
     * Parses the resource as a keystroke and stores only its key code as an Integer, which is the
     * form a mnemonic takes; an unparseable string stores nothing.
     */
    private void resolveActionKey(Action action, String key, String property) {
        String s = Main.getResourceString(key + "." + property);
        if (s != null) {
            javax.swing.KeyStroke stroke = javax.swing.KeyStroke
                    .getKeyStroke(s);
            if (stroke != null) {
                action.putValue(property, new Integer(stroke.getKeyCode()));
            }
        }
    }

    /**
     * Stores the parsed accelerator; a string that KeyStroke cannot parse is stored as null.
     */
    private void resolveActionKeyStroke(Action action, String key,
            String property) {
        String s = Main.getResourceString(key + "." + property);
        if (s != null) {
            action.putValue(property, KeyStroke.getKeyStroke(s));
        }
    }

    /**
     * The icon resource is located by URL; no icon is set when the resource is absent.
     */
    private void resolveActionIcon(Action action, String key, String property) {
        URL url = Main.getResource(key + "." + property);
        if (url != null) {
            action.putValue(property, new javax.swing.ImageIcon(url));
        }
    }

    /**
     * The key is written into the action first, so addActions can register a whole collection by
     * reading it back; adding the same key twice keeps only the later action.
     */
    private void addAction(String key, Action action) {
        action.putValue(Action.ACTION_COMMAND_KEY, key);
        resolveActionKeyStroke(action, key, Action.ACCELERATOR_KEY);
        resolveActionProperty(action, key, Action.DEFAULT);
        resolveActionProperty(action, key, Action.LONG_DESCRIPTION);
        resolveActionKey(action, key, Action.MNEMONIC_KEY);
        resolveActionProperty(action, key, Action.NAME);
        resolveActionProperty(action, key, Action.SHORT_DESCRIPTION);
        resolveActionIcon(action, key, Action.SMALL_ICON);
        actions.put(key, action);
    }

    /**
     * The parameter shadows the actions field; each element must carry its command key as a
     * String, or the cast fails.
     */
    private void addActions(Collection actions) {
        for (Iterator i = actions.iterator(); i.hasNext();) {
            Action action = (Action) i.next();
            addAction((String) action.getValue(Action.ACTION_COMMAND_KEY),
                    action);
        }
    }

    /**
     * Initialize system inspector global actions.
     */
    private void initActions() {
        // Pending text is flushed before undoing so that it becomes part of the history first; an
        // empty history is a silent no-op.
        addAction("undoAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    editor.purgeTextEditor();
                    getDocument().undo();
                } catch (CannotUndoException exception) {
                }
            }
        });

        // Same order as undo: flush pending text, then redo, ignoring an empty redo stack.
        addAction("redoAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    editor.purgeTextEditor();
                    getDocument().redo();
                } catch (CannotRedoException exception) {
                }
            }
        });

        // Opens the help window at its top entry; this depends on hb, which is why the action is
        // disabled below when help failed to load.
        addAction("helpAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                hb.setCurrentID("top");
                hb.setDisplayed(true);
            }
        });
        getAction("helpAction").setEnabled(hb != null);

        addAction("aboutAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                about();
            }
        });

        // Leaves the current system in place if the user cancels the save prompt or the save
        // fails, then loads the chosen file, uploads it and loads matching queries.
        addAction("openProjectAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (saveIfNecessary()) {
                    loadFile.setName(null);
                    if (loadFile.ask("Open Project")) {
                        try {
                            openProject(new URL("file:" + loadFile.fullName()));
                        } catch (IOException ex) {
                            Main.infoError.errorMessage(ex.getMessage());
                        }
                    }
                }
            }
        });

        // Resets the remembered load path before replacing the document with the bundled default.
        addAction("newSystemAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (saveIfNecessary()) {
                    loadFile.renew();
                    newSystem();
                }
            }
        });

        // Unlike Open Project, this loads without uploading and runs a syntax check whose result
        // is discarded, so only the reported problems reach the editor.
        addAction("openSystemAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (saveIfNecessary()) {
                    loadFile.setName(null);
                    if (loadFile.ask("Open System")) {
                        try {
                            loadSystem(new URL("file:" + loadFile.fullName()));
                            checkSyntax(new AtomicBoolean());
                        } catch (IOException ex) {
                            Main.infoError.errorMessage(ex.getMessage());
                        }
                    }
                }
            }
        });

        addAction("saveSystemAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        // In the demo build both save actions and PostScript export start disabled.
        getAction("saveSystemAction").setEnabled(!Main.demo);

        addAction("saveSystemAsAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                saveAs();
            }
        });
        getAction("saveSystemAsAction").setEnabled(!Main.demo);

        addAction("checkSyntaxAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                checkSyntax(new AtomicBoolean());
            }
        });

        // Disconnecting resets engineVersion to -1, so the following updateSystem always uploads,
        // over a fresh connection.
        addAction("loadFromEditorAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                disconnectEngine();
                updateSystem();
            }
        });

        addAction("exitAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeInspector();
            }
        });

        addAction("addTemplateAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                editor.addTemplate();
            }
        });

        addAction("deleteTemplateAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                editor.deleteCurrentTemplate();
            }
        });

        // The chosen file is read into a separate document; only the templates the user picks are
        // copied into the current one.
        addAction("importTemplateAction", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                if (importFile.ask("Import From")) {
                    try {
                        URL url = new URL("file:" + importFile.fullName());
                        importTemplates(readSystem(url));
                    } catch (IOException e) {
                        Main.infoError.errorMessage(e.getMessage());
                    }
                }
            }
        });

        addAction("saveTemplateToPostScriptAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                editor.saveCurrentTemplatePostscript();
            }
        });
        getAction("saveTemplateToPostScriptAction").setEnabled(!Main.demo);

        // Acts only on the editor tab; the other zoom actions also reach the simulator, and none
        // affects the verifier.
        addAction("zoomToFitAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (tabbedPane.getSelectedIndex() == EDITOR_PANE) {
                    editor.zoomToFit();
                }
            }
        });

        // Each fixed-zoom action applies one factor, from 2.0 down to 0.25, to whichever of the
        // editor or simulator tab is shown.
        addAction("zoomTo200Action", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (tabbedPane.getSelectedIndex() == EDITOR_PANE) {
                    editor.setZoom(2.0f);
                }
                if (tabbedPane.getSelectedIndex() == SIMULATOR_PANE) {
                    simulator.setZoom(2.0f);
                }
            }
        });

        addAction("zoomTo150Action", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (tabbedPane.getSelectedIndex() == EDITOR_PANE) {
                    editor.setZoom(1.5f);
                }
                if (tabbedPane.getSelectedIndex() == SIMULATOR_PANE) {
                    simulator.setZoom(1.5f);
                }
            }
        });

        addAction("zoomTo100Action", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (tabbedPane.getSelectedIndex() == EDITOR_PANE) {
                    editor.setZoom(1.0f);
                }
                if (tabbedPane.getSelectedIndex() == SIMULATOR_PANE) {
                    simulator.setZoom(1.0f);
                }
            }
        });

        addAction("zoomTo75Action", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (tabbedPane.getSelectedIndex() == EDITOR_PANE) {
                    editor.setZoom(0.75f);
                }
                if (tabbedPane.getSelectedIndex() == SIMULATOR_PANE) {
                    simulator.setZoom(0.75f);
                }
            }
        });

        addAction("zoomTo63Action", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (tabbedPane.getSelectedIndex() == EDITOR_PANE) {
                    editor.setZoom(0.63f);
                }
                if (tabbedPane.getSelectedIndex() == SIMULATOR_PANE) {
                    simulator.setZoom(0.63f);
                }
            }
        });

        addAction("zoomTo50Action", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (tabbedPane.getSelectedIndex() == EDITOR_PANE) {
                    editor.setZoom(0.5f);
                }
                if (tabbedPane.getSelectedIndex() == SIMULATOR_PANE) {
                    simulator.setZoom(0.5f);
                }
            }
        });

        addAction("zoomTo25Action", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (tabbedPane.getSelectedIndex() == EDITOR_PANE) {
                    editor.setZoom(0.25f);
                }
                if (tabbedPane.getSelectedIndex() == SIMULATOR_PANE) {
                    simulator.setZoom(0.25f);
                }
            }
        });

        // Stepwise zoom is delegated to the shown view, which decides the step size.
        addAction("zoomInAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (tabbedPane.getSelectedIndex() == EDITOR_PANE) {
                    editor.increaseZoom();
                }
                if (tabbedPane.getSelectedIndex() == SIMULATOR_PANE) {
                    simulator.increaseZoom();
                }
            }
        });

        addAction("zoomNormalAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (tabbedPane.getSelectedIndex() == EDITOR_PANE) {
                    editor.normalZoom();
                }
                if (tabbedPane.getSelectedIndex() == SIMULATOR_PANE) {
                    simulator.normalZoom();
                }
            }
        });

        addAction("zoomOutAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (tabbedPane.getSelectedIndex() == EDITOR_PANE) {
                    editor.decreaseZoom();
                }
                if (tabbedPane.getSelectedIndex() == SIMULATOR_PANE) {
                    simulator.decreaseZoom();
                }
            }
        });

        // Reads the new state from the event source, so it must be fired by a JCheckBoxMenuItem
        // such as the one in the View menu; another source would raise a ClassCastException.
        addAction("gridOnAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                editor.setGridOn(((JCheckBoxMenuItem) e.getSource())
                        .getState());
            }
        });

        addAction("snapAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                editor.setSnapToGrid(((JCheckBoxMenuItem) e.getSource())
                        .getState());
            }
        });

        // Hack: since this action is only activated from the menu,
        // there is no global states corresponding to the button.
        addAction("coarserAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                editor.coarserGrid();
            }
        });

        // Hack: since this action is only activated from the menu,
        // there is no global states corresponding to the button.
        addAction("tighterAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                editor.tighterGrid();
            }
        });

        // Hack: since this action is only activated from the menu,
        // there is no global states corresponding to the button.
        addAction("snapifyAction", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                editor.snapify();
            }
        });

    }

    /**
     * Return specified action.
     */
    private Action getAction(String key) {
        // Returns null for a key that was never registered.
        return (Action) actions.get(key);
    }

    /**
     * Create a new tool bar button and fill it from the specified action
     * command.
     */
    private JButton createToolBarButton(String key) {
        // A key.ToolBarIcon resource, when present, replaces the action's small icon;
        // non-focusable buttons leave keyboard focus in the editor.
        JButton button = new javax.swing.JButton(getAction(key));
        URL url = Main.getResource(key + ".ToolBarIcon");
        if (url != null) {
            button.setIcon(new javax.swing.ImageIcon(url));
        }
        button.setFocusable(false);
        return button;
    }

    /**
     * Create a new tool bar toggle button and fill it from the specified action
     * command.
     */
    private JToggleButton createToolBarToggleButton(String key) {
        // Same as createToolBarButton but builds a toggle, so the ButtonGroup can keep one tool
        // selected.
        JToggleButton button = new UToggleButton(getAction(key));
        URL url = Main.getResource(key + ".ToolBarIcon");
        if (url != null) {
            button.setIcon(new javax.swing.ImageIcon(url));
        }
        button.setFocusable(false);
        return button;
    }

    /**
     * Create a new menu item and fill it from the specified action command.
     */
    private JMenuItem createMenuItem(String key) {
        // The label comes from the key.Menu resource rather than the action name, so menu text can
        // differ from toolbar tooltips and names.
        JMenuItem item = new javax.swing.JMenuItem(getAction(key));
        item.setText(Main.getResourceString(key + "." + "Menu"));

        URL url = Main.getResource(key + ".MenuIcon");
        if (url != null) {
            item.setIcon(new javax.swing.ImageIcon(url));
        }

        // A separate key.MenuMnemonicKey resource sets the menu mnemonic, independent of the
        // action's own mnemonic.
        String s = Main.getResourceString(key + ".MenuMnemonicKey");
        if (s != null) {
            javax.swing.KeyStroke stroke = javax.swing.KeyStroke
                    .getKeyStroke(s);
            if (stroke != null) {
                item.setMnemonic(stroke.getKeyCode());
            }
        }

        return item;
    }

    /**
     * Create a new check box menu item and fill it from the specified action
     * command.
     */
    private JCheckBoxMenuItem createCheckBoxMenuItem(String key, boolean value) {
        // The initial check state is given by the caller; grid and snap both start on.
        JCheckBoxMenuItem item = new javax.swing.JCheckBoxMenuItem(
                getAction(key));
        item.setText(Main.getResourceString(key + "." + "Menu"));
        item.setState(value);

        URL url = Main.getResource(key + ".MenuIcon");
        if (url != null) {
            item.setIcon(new javax.swing.ImageIcon(url));
        }

        String s = Main.getResourceString(key + ".MenuMnemonicKey");
        if (s != null) {
            javax.swing.KeyStroke stroke = javax.swing.KeyStroke
                    .getKeyStroke(s);
            if (stroke != null) {
                item.setMnemonic(stroke.getKeyCode());
            }
        }

        return item;
    }

    /**
     * Create system inspector menu bar.
     */
    private JMenuBar createMenuBar() {
        // The Queries and Options menus are added empty here; nothing in this class fills them.
        JMenuBar menuBar = new JMenuBar();

        JMenu menu = new JMenu("File");
        menu.setMnemonic('F');
        menu.add(createMenuItem("openProjectAction"));
        menu.add(new JSeparator());
        menu.add(createMenuItem("newSystemAction"));
        menu.add(createMenuItem("openSystemAction"));
        menu.add(createMenuItem("saveSystemAction"));
        menu.add(createMenuItem("saveSystemAsAction"));
        menu.add(new javax.swing.JSeparator());
        menu.add(createMenuItem("checkSyntaxAction"));
        menu.add(createMenuItem("loadFromEditorAction"));
        menu.add(new javax.swing.JSeparator());
        menu.add(createMenuItem("exitAction"));
        menuBar.add(menu);

        menu = new JMenu("Edit");
        menu.setMnemonic('E');
        menu.add(createMenuItem("undoAction"));
        menu.add(createMenuItem("redoAction"));
        menuBar.add(menu);

        menu = new JMenu("Templates");
        menu.setMnemonic('T');
        menu.add(createMenuItem("addTemplateAction"));
        menu.add(createMenuItem("deleteTemplateAction"));
        menu.add(createMenuItem("importTemplateAction"));
        menu.addSeparator();
        menu.add(createMenuItem("saveTemplateToPostScriptAction"));
        menuBar.add(menu);

        menu = new javax.swing.JMenu("View");
        menu.setMnemonic('V');

        // JMenu.add returns the menu it was given, so the cast is always valid.
        JMenu submenu = (JMenu) menu.add(new JMenu("Zoom"));
        submenu.add(createMenuItem("zoomToFitAction"));
        submenu.add(new javax.swing.JSeparator());
        submenu.add(createMenuItem("zoomTo200Action"));
        submenu.add(createMenuItem("zoomTo150Action"));
        submenu.add(createMenuItem("zoomTo100Action"));
        submenu.add(createMenuItem("zoomTo75Action"));
        submenu.add(createMenuItem("zoomTo63Action"));
        submenu.add(createMenuItem("zoomTo50Action"));
        submenu.add(createMenuItem("zoomTo25Action"));
        submenu.add(new javax.swing.JSeparator());
        submenu.add(createMenuItem("zoomInAction"));
        submenu.add(createMenuItem("zoomNormalAction"));
        submenu.add(createMenuItem("zoomOutAction"));

        menu.add(new javax.swing.JSeparator());
        menu.add(createCheckBoxMenuItem("gridOnAction", true));
        menu.add(createCheckBoxMenuItem("snapAction", true));
        menu.add(createMenuItem("coarserAction"));
        menu.add(createMenuItem("tighterAction"));
        menu.add(createMenuItem("snapifyAction"));

        menuBar.add(menu);
        menu = new javax.swing.JMenu("Queries");
        menu.setMnemonic('Q');
        menuBar.add(menu);
        menu = new javax.swing.JMenu("Options");
        menu.setMnemonic('O');
        menuBar.add(menu);
        menu = new JMenu("Help");
        menu.setMnemonic('H');
        menu.add(createMenuItem("helpAction"));
        menu.add(createMenuItem("aboutAction"));
        menuBar.add(menu);

        return menuBar;
    }

    // ----------------------- File Handling -------------------------------//

    private void about() {
        // The demo paragraph is included only when Main.demo is set.
        String message = "<html>"
                + "<b>TALVITEC 3.5.3, Dec 2004</b><br>"
                + "<hr>"
                + (Main.demo ? "This is a restricted demo version of TALVITEC.<br>"
                        + "All save operations are disabled in this version<br>"
                        + "The full version of TALVITEC is available at the web<br>"
                        + "site <font color=\"blue\">http://www.modelchecker.example</font>.<br><br>"
                        : "")
                + "Northgate University and Westmoor University.<br>"
                + "Copyright (c) 1995-2004. All rights reserved.<br><br>"
                + "Information about TALVITEC can be found at<br>"
                + "<font color=\"blue\">http://www.modelchecker.example/</font>. Contact us by emailing<br>"
                + "<font color=\"blue\">contact@modelchecker.example</font>. Please report bugs via the<br>"
                + "tracking system at <font color=\"blue\">http://bugs.tracker.example/</font>."
                + "</html>";
        JOptionPane.showMessageDialog(this, message, "About " + TITLE,
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Adds an extension that follows the chosen filter: "model" under the xta filter becomes
     * "model.xta", and "model" under the combined filter becomes "model.xml", while "model.ta" is
     * left unchanged. It always returns true, so it never stops the saveAs chain.
     */
    private boolean complete(FileHandle file) {
        if (file.getFileChooser().getFileFilter() == taFilter) {
            if (!StringUtils.endsWithIgnoreCase(file.fullName(), ".ta"))
                loadFile.setNew(file.getDirName(), file.getName() + ".ta");
        } else if (file.getFileChooser().getFileFilter() == xtaFilter) {
            if (!StringUtils.endsWithIgnoreCase(file.fullName(), ".xta"))

                file.setNew(file.getDirName(), file.getName() + ".xta");
        } else if (!StringUtils.endsWithIgnoreCase(file.fullName(), ".ta")
                && !StringUtils.endsWithIgnoreCase(file.fullName(), ".xta")
                && !StringUtils.endsWithIgnoreCase(file.fullName(), ".xml")) {
            file.setNew(file.getDirName(), file.getName() + ".xml");
        }

        return true;
    }

    /**
     * Returns true only when the file was fully written. For .xta names a blocking syntax check
     * runs first and its result only decides whether a warning follows; any exception, including
     * an unsupported extension, is reported and gives false.
     */
    private boolean saveSystem(FileHandle file) {
        try {
            boolean ok = !StringUtils.endsWithIgnoreCase(saveFile.fullName(),
                    ".xta")
                    || isSyntaxCorrect();
            String filename = file.fullName();
            editor.purgeTextEditor();
            Document document = getDocument();

            // The extension test ignores case, so "M.XML" is written as XML.
            if (!StringUtils.endsWithIgnoreCase(filename, ".xml")
                    && !StringUtils.endsWithIgnoreCase(filename, ".xta")) {
                throw new IOException(
                        "The file extension was not recognised"
                                + "(Only .xml and .xta are supported).");
            }
            FileOutputStream out = new FileOutputStream(filename);
            try {
                if (StringUtils.endsWithIgnoreCase(filename, ".xml")) {
                    document.accept(new XMLWriter(out));
                } else {
                    // The graphics file shares the base name: "/home/m.xta" gives "/home/m.ugi",
                    // written with a UGI writer derived from the XTA writer.
                    String gfxFilename = filename
                            .substring(0, filename.length() - 4)
                            + ".ugi";
                    FileOutputStream gfx = new FileOutputStream(gfxFilename);
                    try {
                        XTAWriter writer = new XTAWriter(out);
                        document.accept(writer);
                        document.accept(writer.createUGIWriter(gfx));
                    } finally {
                        gfx.close();
                    }
                }
            } finally {
                out.close();
            }

            // Setting the name fires nameListener, which updates the window title; recording
            // fileVersion afterwards marks the document as saved.
            setFileName(filename);
            fileVersion = document.getVersion();
            // The file is kept even when the syntax check failed; the user is only warned.
            if (!ok) {
                String warning = "The current system specification has syntax errors.\nThe system has been saved, but files with syntax\n"
                        + "errors are not guaranteed to be readable in the\n"
                        + "XTA format. Please use the XML format instead.";
                Main.warning.errorMessage(warning);
            }
            return true;
        } catch (Exception e) {
            Main.infoError.errorMessage("Error while saving system: "
                    + e.getMessage() + ".");
        }
        return false;
    }

    /**
     * After loading and uploading, it tries a queries file with the same base name:
     * "file:/m/a.xml" gives "file:/m/a.q". A missing file or a name without a dot throws inside
     * the try and is ignored.
     */
    public void openProject(URL url) throws IOException {
        loadSystem(url);
        updateSystem();
        String s = url.toString();
        try {
            verifier.loadQueries(new URL(s.substring(0, s.lastIndexOf(".")) + ".q"));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Reuses the document's own file name when it has one and that file exists and is writable;
     * otherwise it falls back to Save As.
     */
    private boolean save() {
        if (hasFileName()) {
            saveFile.setName(getFileName());
            if (saveFile.isFile() && saveFile.canWrite()) {
                return saveSystem(saveFile);
            }
        }
        return saveAs();
    }

    /**
     * The chain stops at the first false: a cancelled dialog, or a declined overwrite when the
     * chosen file already exists.
     */
    private boolean saveAs() {
        saveFile.setName(null);
        if (saveFile.ask("Save System As")
                && complete(saveFile)
                && (!saveFile.exists() || Main.choiceError
                        .errorMessage("Overwrite " + saveFile.getName() + "?"))) {
            return saveSystem(saveFile);
        }
        return false;
    }

    /**
     * Returns true when the caller may go on. Demo builds, a missing document and an unchanged
     * version skip the prompt; "Don't save" goes on without saving, while Cancel, closing the
     * dialog or a failed save return false.
     */
    private boolean saveIfNecessary() {
        editor.purgeTextEditor();
        Document doc = getDocument();
        if (!Main.demo && doc != null && fileVersion != doc.getVersion()) {
            final Object options[] = { "Save", "Don't save", "Cancel" };
            final String UNSAVED = "The current system was not saved. Save it now?";
            int res = JOptionPane.showOptionDialog(this, UNSAVED,
                    "Save system", JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, null);
            switch (res) {
            case JOptionPane.CLOSED_OPTION:
            case JOptionPane.CANCEL_OPTION:
                return false;
            case JOptionPane.YES_OPTION:
                return save();
            default:
                break;
            }
        }
        return true;
    }

    /** system file name */
    private void setFileName(String s) {
        // The name is kept as the document's #name property, which the prototype's title listener
        // observes.
        getDocument().setProperty("#name", s);
    }

    private String getFileName() {
        // Only called after hasFileName has confirmed that a name is set on the document.
        return getDocument().getPropertyValue("#name").toString();
    }

    /** true if a file name has been associated with the current system */
    private boolean hasFileName() {
        // The prototype supplies a default #name of "<Untitled>"; asking whether the property is
        // local tells an actual file name apart from that inherited default.
        return getDocument().isPropertyLocal("#name");
    }

    // ----------------------- Error handling --------------------------//

    public void errorOccurred(Throwable e) {
        // Engine-reported errors only show a message and keep the connection. Every other
        // throwable kills the engine first and then explains that the connection is gone. The
        // dialog is posted with invokeLater because this may run on the engine's thread.
        if (e instanceof EngineException) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Main.infoError.errorMessage(e.getMessage());
                }
            });
        } else {
            engine.kill();
            e.printStackTrace();
            final String error;
            if (e instanceof ProtocolException) {
                error = "A protocol error occurred. The server\n"
                        + "connection has been killed.";
            } else if (e instanceof OutOfMemoryError) {
                error = "An out of memory error occurred while\n"
                        + "communicating with the server. The\n"
                        + "server connection has been killed.";
            } else {
                error = "Fatal error: " + e.getMessage() + "\n"
                        + "The server connection has been killed.";
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Main.infoError.errorMessage(error);
                }
            });
        }
    }

    // ----------------------- Connection listener --------------------------//

    public void connected(final Engine engine, final String version) {
        // Runs on the Swing thread; for remote connections it reports the host and the port
        // actually used, followed by the server's version string.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String s;
                if (engine.isRemoteConnection()) {
                    s = "Established connection to server at "
                            + engine.getServerHost() + " on port "
                            + engine.getConnectedPort() + ".";
                } else {
                    s = "Established direct connection to local server.";
                }
                verifier.addStatusMessage(s);
                verifier.addStatusMessage(version);
            }
        });
    }

    /**
     * Resetting engineVersion makes the next updateEngine upload without asking, and clearing the
     * system pointer tells the simulator there is no compiled system.
     */
    public void disconnected(Engine engine) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                engineVersion = -1;
                verifier.addStatusMessage("Disconnected.");
                system.pointTo(null);
            }
        });
    }

    // ---------------------------------------------------------------//

    /* Close */
    private void closeInspector() {
        // A cancelled save dialog, for the system or the queries, aborts closing.
        if (saveIfNecessary() && verifier.confirmDiscardQueries()) {
            // save dialog options
            com.talvitec.gui.canvas.GraphicsElement.saveOptions();
            // Options are saved only after both save prompts were accepted, so a cancelled close
            // changes nothing.
            com.talvitec.gui.simulator.JMSCLog.saveOptions();
            com.talvitec.gui.TalvitecOptions.saveOptions();
            // This frame stops listening before the quit request so that errors raised during
            // shutdown do not open dialogs.
            engine.removeErrorListener(this);
            engine.request(new RequestQuit());
            engine.disconnect();
            if (simulator != null) {
                simulator.closing();
            }
            if (editor != null) {
                editor.closing();
            }
            setVisible(false);
            // Waits for the quit request to drain before the engine is stopped and the JVM exits.
            engine.waitUntilIdle();
            engine.stop();
            System.exit(0);
        }
    }

    /* Place it in the middle of the screen */
    public static void placeMiddle(final java.awt.Window win) {
        // Centers the window on the screen and clamps to the top-left corner: a 750x550 window on
        // a 1280x1024 screen goes to (265, 237), and a window larger than the screen goes to (0,
        // 0). A reported screen size of 0 falls back to 1024x768.
        java.awt.Dimension screenDim = win.getToolkit().getScreenSize();
        java.awt.Dimension winDim = win.getSize();

        if (screenDim.width == 0) {
            screenDim.width = 1024;
        }

        if (screenDim.height == 0) {
            screenDim.height = 768;
        }

        int x = (screenDim.width - winDim.width) / 2;
        int y = (screenDim.height - winDim.height) / 2;
        win.setLocation(x < 0 ? 0 : x, y < 0 ? 0 : y);
    }

    // -------------------- Action ------------------//

    /* Load a file and construct a whole system. */

    private void loadSystem(URL url) throws IOException {
        // Reading happens before any state changes, so a failed read leaves the current document,
        // name and versions untouched.
        Document doc = readSystem(url);
        currentDocument.set(doc);
        // Only the path part of the URL is kept as the file name.
        setFileName(url.getFile());
        fileVersion = doc.getVersion();
        // Both -1 values force a new syntax check and a silent upload for the newly loaded
        // document.
        syntaxVersion = -1;
        engineVersion = -1;
        editor.normalZoom();
    }

    /**
     * New uses the default document and does not ask for renaming.
     */
    public void newSystem() {
        // Uses the default document bundled as a class-path resource; failing to read it is
        // treated as an internal error.
        try {
            loadSystem(ClassLoader
                    .getSystemResource("com/talvitec/resource/default.xml"));
        } catch (IOException e) {
            Main.internalError.unexpectedThrow(e, ".");
        }
        setFileName(null);
        // Setting engineVersion to the version recorded at load makes updateEngine and
        // updateSystem treat the untouched default as already uploaded while the document version
        // stays there.
        engineVersion = fileVersion;
        editor.normalZoom();
    }

    /** Read XML format file */
    private Document readXMLSystem(URL url) throws IOException {
        // Parsing builds on a fresh prototype so that the title listener is attached; stream
        // errors become IOExceptions with the same message, and the stream is always closed.
        InputStream stream = url.openStream();
        try {
            XMLReader reader = new XMLReader(stream);
            return reader.parse(createPrototype());
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage());
        } finally {
            stream.close();
        }
    }

    /** Read XTA format file */
    private Document readXTASystem(URL url) throws IOException {
        // Reads both .ta and .xta files. A .ugi graphics file is looked for only for .xta names;
        // if it is missing the user is told and the default layout is kept. Any other failure,
        // including a bad .ugi file, becomes an IOException and the whole load fails.
        final String UGI_ERROR = "Graphics information file (the .ugi-file) not\n"
                + "found. Using default grid layout instead.";
        InputStream stream = url.openStream();
        try {
            try {
                XTAReader reader = new XTAReader(stream);
                Document document = reader
                        .parse(createPrototype());

                String s = url.toString();
                if (StringUtils.endsWithIgnoreCase(s, ".xta")) {
                    // "file:/m/a.xta" gives "file:/m/a.ugi".
                    String gfxUri = s.substring(0, s.length() - 4) + ".ugi";
                    try {
                        InputStream gfxStream = new URL(gfxUri).openStream();
                        try {
                            UGIReader ugiReader = new UGIReader(gfxStream);
                            ugiReader.parse(document);
                        } finally {
                            gfxStream.close();
                        }
                    } catch (FileNotFoundException e) {
                        Main.infoError.errorMessage(UGI_ERROR);
                    }
                }
                return document;
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Chooses the reader by extension, ignoring case; .ta and .xta share the XTA reader, and any
     * other extension throws.
     */
    private Document readSystem(URL url) throws IOException {
        Document document;
        String s = url.toString();
        if (StringUtils.endsWithIgnoreCase(s, ".xml")) {
            document = readXMLSystem(url);
        } else if (StringUtils.endsWithIgnoreCase(s, ".xta")
                || StringUtils.endsWithIgnoreCase(s, ".ta")) {
            document = readXTASystem(url);
        } else
            throw new IOException(
                    "The file extension was not recognised. Only .xml, .xta and .ta files are supported.");
        return document;
    }

    /**
     * Collects every template of the source document with its name, lets the user tick some of
     * them, then clones each ticked one into the current document. The inserts are passed together
     * in one execute call.
     */
    public void importTemplates(final Document doc) {
        final Vector<Template> templates = new Vector<Template>();
        final Vector<String> names = new Vector<String>();
        doc.acceptSafe(new AbstractVisitor() {
            public void visitTemplate(Template template) {
                templates.add(template);
                names.add((String) template.getPropertyValue("name"));
            }
        });

        // All entries start unticked; the chooser writes the user's choices into this array.
        boolean[] selected = new boolean[templates.size()];
        String[] arr = names.toArray(new String[templates.size()]);

        try {
            if (com.talvitec.util.MultiChooser2.show(this, "Choose Templates",
                    arr, selected)) {
                Vector<Command> commands = new Vector<Command>();
                for (int i = 0; i < selected.length; i++) {
                    if (selected[i]) {
                        Template template = (Template) (templates.get(i))
                                .clone();
                        // The clone is imported into the current document before its insert
                        // command is built.
                        template.importInto(getDocument());
                        commands.add(new InsertElementCommand(getDocument(),
                                getDocument().getLast(), template));
                    }
                }
                getDocument().execute(
                        commands.toArray(new Command[commands.size()]));
            }
        } catch (CloneNotSupportedException exception) {
            // A template that cannot be cloned is treated as impossible and only asserted.
            assert (false);
        }
    }

    // ----------------------------- Engine ------------------------------//

    private void setProblems(Vector<Problem> problems) {
        // Problems go only to the editor, which marks them in the model.
        editor.setProblems(problems);
    }

    /**
     * Returns at once when already connected. During the connection a temporary listener replaces
     * this frame's, so a failure shows a connect message instead of the general fatal-error
     * dialog. It blocks until the engine is idle, then restores the listeners and resets
     * engineVersion, because a fresh connection holds no model.
     */
    private boolean connectEngine() {
        if (isEngineConnected()) {
            return true;
        }
        ErrorListener listener = new ErrorListener() {
            final String ERROR = "Could not connect to server";

            public void errorOccurred(final Throwable e) {
                engine.kill();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        e.printStackTrace();
                        Main.infoError.errorMessage(ERROR);
                        verifier.addStatusMessage(e.getMessage());
                    }
                });
            }
        };
        // The temporary listener is added before this frame's is removed, so at no point are
        // errors left without a listener.
        engine.addErrorListener(listener); // scoop errors
        engine.removeErrorListener(this);
        engine.connect();
        // The server's own option list replaces the built-in one in the Options menu.
        engine.request(new RequestOptionsInfo() {
            protected void gotOptionsInfo(final String info) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        verifier.setOptionsInfo(info);
                    }
                });
            }
        });
        // Blocks the calling thread until the connection and the options request have been
        // processed.
        engine.waitUntilIdle();
        engine.addErrorListener(this);
        engine.removeErrorListener(listener);
        verifier.resetQueryStatuses();
        engineVersion = -1;
        return engine.isConnected();
    }

    private void disconnectEngine() {
        engineVersion = -1;
        // Synchronising on the engine keeps the connection test and the quit request together; the
        // wait for idle happens outside the lock.
        synchronized (engine) {
            if (engine.isConnected()) {
                engine.request(new RequestQuit());
                engine.disconnect();
            }
        }
        engine.waitUntilIdle();
    }

    private boolean isEngineConnected() {
        return engine.isConnected();
    }

    /** Upload the system to the engine and retrieve the system or error list. */
    private boolean uploadToEngine() {
        // Returns false only when no connection could be made; true means the request is queued
        // and its result will arrive later through the callbacks.
        if (!connectEngine()) {
            return false;
        }
        // The version is captured now, so later edits are not marked as uploaded: if revision 12
        // is sent and the user edits to 13 before it finishes, engineVersion becomes 12 and the
        // next switch to the simulator asks again.
        final int revision = getDocument().getVersion();
        updating = true;
        engine.request(new RequestUpload2(getDocument()) {
            public void error(final Throwable e) throws Throwable {
                if (e instanceof EngineException) {
                    // Engine-reported failures drop the connection and are shown here. Any other
                    // throwable clears updating and is rethrown to the engine's own error
                    // handling.
                    engine.disconnect();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updating = false;
                            e.printStackTrace();
                            Main.infoError.errorMessage(e.getMessage());
                        }
                    });
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updating = false;
                        }
                    });
                    throw e;
                }
            }

            // On success the uploaded version is also marked as syntax-checked, the problems are
            // shown as warnings and the system pointer gets the new system.
            public void finished(final Vector<Problem> problems,
                    final TalvitecSystem s) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updating = false;
                        engineVersion = syntaxVersion = revision;
                        setProblems(problems);
                        system.set(s);
                    }
                });
            }

            // On syntax errors engineVersion and the system pointer stay as they were, so the
            // simulator keeps its previous system.
            public void noSystem(final Vector<Problem> problems) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updating = false;
                        setProblems(problems);
                        String s = "Syntax errors found. The simulator\n"
                                + "and verifier have not been updated";
                        Main.infoError.errorMessage(s);
                    }
                });
            }
        });
        // Query results are reset as soon as the upload is queued, since they referred to the
        // previous model.
        verifier.resetQueryStatuses();
        return true;
    }

    private void checkSyntax(final AtomicBoolean success) {
        // Pending text edits are flushed first, so they count toward the document version compared
        // below. A version that was already checked and found correct is not sent again.
        editor.purgeTextEditor();
        // syntaxVersion is set before the request is queued, so repeated calls while the check is
        // pending do not send it again; failure and error callbacks set it back to -1. The
        // connectEngine result is not checked.
        if (syntaxVersion != getDocument().getVersion()) {
            connectEngine();
            syntaxVersion = getDocument().getVersion();
            engine.request(new RequestSyntaxCheck(getDocument()) {
                // Shadows the outer method, so the qualified call is needed to avoid recursion;
                // problems are handed to the Swing thread.
                private void setProblems(final Vector<Problem> p) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SystemInspector.this.setProblems(p);
                        }
                    });
                }

                // Runs on the engine's thread; success is an AtomicBoolean so that the value is
                // visible to the thread that later reads it.
                protected void finished(Vector<Problem> warning,
                        TalvitecSystem system) {
                    success.set(true);
                    setProblems(warning);
                }

                protected void noSystem(Vector<Problem> problems) {
                    success.set(false);
                    syntaxVersion = -1;
                    setProblems(problems);
                }

                // The exception is rethrown so the engine's error handling, and with it
                // errorOccurred, still deals with it.
                protected void error(Throwable e) throws Throwable {
                    syntaxVersion = -1;
                    throw e;
                }
            });
        } else {
            success.set(true);
        }
    }

    private boolean isSyntaxCorrect() {
        AtomicBoolean success = new AtomicBoolean();
        checkSyntax(success);
        // This blocks the caller until the engine has processed the check, so success has been set
        // before it is read. If the version was already found correct, no request is queued and
        // this returns true at once.
        engine.waitUntilIdle();
        return success.get();
    }

    // ----------------------------- Updating title ------------------------------//

    EventListener nameListener = new AbstractEventListener() {
        // Shows "name - TITLE", for example "/home/m.xml - TALVITEC", or TITLE alone when the name
        // is null or empty; casting null to String is allowed, so the null check after it holds.
        public void propertyChanged(Property source, String property,
                Object old, Object value) {
            String s = (String) value;
            if (value == null || s.length() == 0) {
                setTitle(SystemInspector.TITLE);
            } else {
                setTitle(s + " - " + SystemInspector.TITLE);
            }
        }
    };

    // ----------------------------- Initialization ------------------------------//

    Element createPrototype() {
        // The array alternates names and values, such as "#name" with "<Untitled>": 24 entries, 12
        // settings that every document read through this prototype inherits.
        Element prototype = new PrototypeDocument();
        Object properties[] = { "#tree.label", "#tree.caption",
                "#tree.caption", "Project", "declaration:#tree.label",
                "#tree.caption", "declaration:#tree.caption", "Declarations",
                "#name", "<Untitled>", "instantiation:#tree.label",
                "#tree.caption", "instantiation:#tree.caption",
                "Process assignment", "system:#tree.label", "#tree.caption",
                "system:#tree.caption", "System declaration",
                "#template/#tree.label", "name",
                "#template/declaration:#tree.label", "#tree.caption",
                "#template/declaration:#tree.caption", "Declarations" };
        prototype.setProperties(properties);
        // Attaching the title listener to the prototype's #name means each document built on it
        // updates the window title when its name changes.
        prototype.getProperty("#name").addListener(nameListener);
        return prototype;
    }

    // ----------------------------- Accessors ------------------------------//

    public Engine getEngine() {
        return engine;
    }

    public Verifier getVerifier() {
        return verifier;
    }

    public Simulator getSimulator() {
        return simulator;
    }

    public TalvitecSystem getSystem() {
        // Null before the first successful upload and after a disconnect.
        return system.get();
    }

    public boolean hasDocument() {
        return currentDocument.get() != null;
    }

    /**
     * Returns the system of the document, uploading the document first when the engine lacks
     * it, or null when it has syntax errors or cannot be uploaded. It blocks, so it runs on the
     * thread of an EngineTask, neither on the Swing thread nor on the engine's worker.
     */
    public TalvitecSystem getSystem(final Document document) {
        final TalvitecSystem[] result = new TalvitecSystem[1];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Without a system in the pointer, equal versions would skip the upload, so
                    // engineVersion is reset to force one.
                    if (system.get() == null) {
                        engineVersion = -1;
                    }
                    updateSystem();
                }
            });
            // Waits on this thread for the upload to be processed; the following invokeAndWait is
            // queued behind the Runnables the callbacks posted.
            engine.waitUntilIdle();
            // The upload's callbacks set the version and the system on the Swing thread.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // The result stays null when the upload failed or the document changed after
                    // the upload, since the versions then differ.
                    if (engineVersion == document.getVersion()) {
                        result[0] = system.get();
                    }
                }
            });
        } catch (Exception e) {
            // An interrupt or a failure inside either Runnable is printed and gives a null result.
            e.printStackTrace();
        }
        return result[0];
    }

    /** Runs the task on a thread of its own, off the Swing thread and the engine's worker. */
    public void submit(final EngineTask task) {
        // Each call starts its own thread. getSystem uses invokeAndWait, which Swing forbids on
        // its event thread, and it waits for the engine to go idle, which cannot happen on the
        // engine's own worker.
        new Thread() {
            public void run() {
                task.run(engine);
            }
        }.start();
    }

}
