package com.talvitec.gui.verifier;

import com.talvitec.gui.LayoutBuilder;
import com.talvitec.gui.Main;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.ToolPane;
import com.talvitec.model.core2.Document;
import com.talvitec.util.files.FileHandle;
import com.talvitec.util.files.GUIFileFilter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.PlainDocument;

/**
 * Implements the Verifier pane.
 */
public class Verifier extends ToolPane implements OptionsChangedListener,
        DocumentListener, ListDataListener {

    /** Locale resources bundle for internationalization. */
    static ResourceBundle locale = ResourceBundle.getBundle("locale.Verifier");

    /** Icon file names. */
    protected static final String
            SELECT = "com/talvitec/resource/images/selectedQuery.gif",
            OKAY = "com/talvitec/resource/images/queryOkay.gif",
            NOT_OKAY = "com/talvitec/resource/images/queryNotOkay.gif",
            UNKNOWN = "com/talvitec/resource/images/queryUnknown.gif";

    /** Last visibility state of query list. */
    boolean queryVisible = true;

    /** Query file. */
    FileHandle qFile;

    /** A query text editing area. */
    JTextArea propertyEditor;

    /** A query comment editing area. */
    JTextArea commentEditor;

    /** Status list. */
    private JList statusList;

    /** Status model. */
    private DefaultListModel statusModel = new DefaultListModel();

    /** Query list. */
    JList queryList;

    /** The list model of verifications. */
    QueryListModel queryModel;

    /** Empty document shown when no query can be edited. */
    PlainDocument emptyDoc = new PlainDocument();

    /** Toggle button. */
    JButton toggle;

    /** Reference to system inspector. */
    private SystemInspector inspector;

    /** Engine options. */
    Options options;

    /** Defines some actions. */
    public AbstractAction newQueriesAction = new NewQueriesAction(this);

    public AbstractAction openQueriesAction = new OpenQueriesAction(this);

    public AbstractAction saveQueriesAction = new SaveQueriesAction(this);

    public AbstractAction saveQueriesAsAction = new SaveQueriesAsAction(this);

    public AbstractAction newQueryAction = new AddQueryAction(this);

    public AbstractAction deleteQueryAction = new DeleteQueryAction(this);

    public AbstractAction checkQueryAction = new CheckQueriesAction(this);

    public AbstractAction toggleCommentsAction = new ToggleQueriesAction(this);

    /**
     * Is true if query file has been saved since last modifications were made.
     */
    private boolean saved = true;

    /**
     * Constructs this component. Refer to the file xml/Verifier.xml for
     * details.
     */
    public Verifier(SystemInspector inspector) {
        this.inspector = inspector;

        // Initialize query file
        qFile = new FileHandle(inspector, locale.getString("v_queriesFile"));
        qFile.addFilter(new GUIFileFilter("q",
                locale.getString("v_queriesFile")));

        // Create GUI (position of and relation between components is described
        // in this file)
        LayoutBuilder builder = new LayoutBuilder(this);
        // Must run before the model setup below, which uses the list components from the layout.
        builder.insert("xml/Verifier.xml", this);

        // Initialize models and renderers
        queryModel = new QueryListModel(this);
        // Adding or removing queries marks the file unsaved through this listener.
        queryModel.addListDataListener(this);
        queryList.setModel(queryModel);
        queryList.setCellRenderer(new QueryCellRenderer(this));
        queryList.addListSelectionListener(new QuerySelectionListener(this));
        // The model starts with one empty query, so index 0 always exists here.
        queryList.setSelectedIndex(0);
        statusList.setModel(statusModel);
        statusList.setBackground(getBackground());
        statusList.setCellRenderer(new StatusCellRenderer(this));
    }

    /** Listens for option changes. */
    public final void optionsChanged(OptionsChangedEvent oe) {
        // When traces are enabled only one query may be selected at a time.
        queryList.getSelectionModel().setSelectionMode(
                (oe.getSource().traceOn()) ? ListSelectionModel.SINGLE_SELECTION
                        : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    /**
     * Resets all query icons.
     */
    public final void resetQueryStatuses() {
        for (int i = 0; i < queryModel.size(); i++) {
            // Status 4 is unknown.
            queryModel.setStatusAt(i, Property.UNCHECKED);
        }
    }

    /**
     * Loads query file from specified URL. The current contents of this pane
     * are erased and replaced with the loaded queries.
     * 
     * @param url
     *            a valid query file URL.
     * @throws IOException
     *             if queries are not loaded.
     */
    public final void loadQueries(URL url) throws IOException {
        try {
            // Leaves one empty query, which loadFromUrl clears again before reading.
            resetQueries();
            int size = queryModel.loadFromUrl(url);
            if (size > 0) { // Select first query if any
                propertyEditor.setEnabled(true);
                commentEditor.setEnabled(true);
                queryList.setSelectedIndex(0);
                // Add a document listener
                for (int i = 0; i < queryModel.size(); i++) {
                    Query query = (Query) queryModel.elementAt(i);
                    query.queryText.addDocumentListener(this);
                    query.commentText.addDocumentListener(this);
                }
            } else { // Disable document
                propertyEditor.setEnabled(false);
                propertyEditor.setDocument(emptyDoc);
                commentEditor.setEnabled(false);
                commentEditor.setDocument(emptyDoc);
            }
        } finally {
            // Save path if file based
            if (url.getProtocol().equals("file")) {
                qFile.setName(url.getFile());
            }
            saved = true;
        }
    }

    /**
     * Opens a file select dialog and saves the queries to the chosen file.
     */
    final void saveQueriesAs() {
        if (qFile.chooseSaveFile(locale.getString("v_saveQueriesAs"), "q")) {
            writeQueries();
        }
    }

    /** Saves the query properties to the query file. */
    public final void saveQueries() {
        // With a file it always writes, even without changes. Without one it prompts only when
        // unsaved.
        if (qFile.hasFile()) {
            writeQueries();
        } else if (!saved) {
            saveQueriesAs();
        }
    }

    /** Writes the current list of queries to the query file. */
    private void writeQueries() {
        try {
            OutputStream os = qFile.outStream();
            try {
                // ISO-8859-1 matches the reader in loadFromUrl. Non-ASCII comment characters are
                // escaped first so they survive.
                OutputStreamWriter writer = new OutputStreamWriter(os,
                        "ISO-8859-1");
                writer.write("//This file was generated from "
                        + Main.getVersion() + "\n");
                for (int i = 0; i < queryModel.size(); i++) {
                    Query query = (Query) queryModel.elementAt(i);
                    String comment = query.getCommentText();
                    comment = comment.replaceAll("\\\\", // Quote backslash
                            "\\\\\\\\");
                    comment = comment.replaceAll("/", // Quote slash
                            "\\\\/");
                    comment = escapeNonAscii(comment); // Escape
                    writer.write("\n/*\n" + comment + "\n*/\n");
                    String text = query.getQueryText();
                    // Empty queries are written as a marker so the loader keeps the query after
                    // its comment.
                    if (text.trim().equals("")) {
                        text = "//NO_QUERY";
                    } else { // End each continued line with a backslash
                        // Every inner line gets a trailing backslash, which the loader uses to
                        // join lines. Example: "A[] x" and "y" on two lines become "A[] x\"
                        // followed by "y".
                        text = text.replaceAll("(?m)\\n", "\\\\\n");
                    }
                    writer.write(text + "\n");
                }
                writer.flush();
                saved = true;
            } finally {
                // Closed even when writing fails, and saved then stays unchanged.
                os.close();
            }
        } catch (IOException e) {
            // Errors are only reported. The pane stays unsaved.
            Main.infoError.show(locale
                    .getString("v_errorSavingProperties"));
        }
    }

    /** Adds a message to the status display. */
    public final void addStatusMessage(String msg) {
        statusModel.addElement(msg);
        // Scrolls to the newest message.
        statusList.ensureIndexIsVisible(statusModel.size() - 1);
    }

    /**
     * Returns a list of the selected queries that are not empty.
     */
    private Vector getNonEmptyQueries() {
        Vector nonEmptyQueries = new Vector();
        // Blank queries are dropped, so positions in the result need not match list indices.
        int[] selectedIndices = queryList.getSelectedIndices();
        for (int selectedIndex : selectedIndices) {
            Query query = (Query) queryModel.elementAt(selectedIndex);
            if (query.getQueryText().trim().length() > 0) {
                nonEmptyQueries.add(query);
            }
        }
        return nonEmptyQueries;
    }

    /**
     * Fills the Queries menu of the bar with the query actions and the Options menu with the
     * engine options.
     */
    public final void setMenuBar(JMenuBar bar) {
        JMenu menu = bar.getMenu(4);
        menu.add(newQueriesAction);
        menu.add(openQueriesAction);
        menu.add(saveQueriesAction);
        menu.add(saveQueriesAsAction);
        menu.addSeparator();
        menu.add(newQueryAction);
        menu.add(deleteQueryAction);
        menu.add(checkQueryAction);
        menu.add(toggleCommentsAction);
        initOptionsMenu(bar.getMenu(5));
    }

    /** Replaces the option list with the one given in the server's options format. */
    public final void setOptionsInfo(String info) {
        options.setInfoStructure(info);
    }

    /** Initializes the option menu. */
    public final void initOptionsMenu(JMenu optionsMenu) {
        options = new Options(optionsMenu);
        options.addOptionsChangedListener(this);
    }

    /** Hex digits to use for conversions. */
    private static char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Appends the two digit hexadecimal presentation of the specified byte.
     */
    private static void appendHexByte(StringBuffer buffer, byte b) {
        // The mask after the shift undoes sign extension. Example: (byte) 0xE9 gives "e9".
        buffer.append(hexDigit[(b >> 4) & 0x0F]).append(hexDigit[b & 0x0F]);
    }

    /**
     * Returns an ASCII string in which non-ASCII characters are represented as
     * escape sequences.
     */
    public static String escapeNonAscii(String str) {
        StringBuffer sb = new StringBuffer();
        int n = str.length();
        for (int i = 0; i < n; i++) {
            char ch = str.charAt(i);
            if ((ch & (~0x7f)) == 0) { // Only the 7 low bits used => ASCII
                sb.append(ch); // Leave ASCII characters alone
            } else {
                byte hi = (byte) (ch >>> 8); // MSB
                byte lo = (byte) (ch); // LSB
                sb.append("\\u");
                appendHexByte(sb, hi);
                appendHexByte(sb, lo);
            }
        }
        return sb.toString();
    }

    /** @return 0-15 for a character in the range 0-9, a-f. */
    private static int hexDigitValue(char c) {
        // Only lowercase letters are handled. Callers check the digits first.
        if (c >= 'a') {
            return c + 10 - 'a';
        } else {
            return c - '0';
        }
    }

    /**
     * Returns the string with non-ASCII escape sequences replaced by Unicode
     * characters.
     */
    public static String unescapeUnicode(String str) {
        int offset = 0;
        StringBuffer buffer = new StringBuffer(str);
        while ((offset = buffer.indexOf("\\u", offset)) >= 0) {
            if (offset + 6 > buffer.length()) {
                // Stops at the first short sequence and leaves the rest escaped.
                return buffer.toString(); // Not enough room
            }
            char[] hexDigits = new char[4];
            buffer.getChars(offset + 2, offset + 6, hexDigits, 0);
            for (int i = 0; i < 4; i++) {
                if ((hexDigits[i] < '0' || hexDigits[i] > '9')
                        && (hexDigits[i] < 'a' || hexDigits[i] > 'f')) {
                    // Stops at the first invalid digit and leaves the rest escaped.
                    return buffer.toString(); // Bad hex digit
                }
            }
            char unicode = (char) (hexDigitValue(hexDigits[0]) << 12
                    | hexDigitValue(hexDigits[1]) << 8
                    | hexDigitValue(hexDigits[2]) << 4 | hexDigitValue(hexDigits[3]));
            buffer.delete(offset, offset + 6);
            buffer.insert(offset, unicode);
        }
        return buffer.toString();
    }

    /**
     * Listens for updates in comment or query text. In any update situation,
     * the query status icon is changed
     */
    public void changedUpdate(DocumentEvent e) {
        // Uses the selected row, not the document in the event. Status 4 is unknown.
        queryModel.setStatusAt(queryList.getSelectedIndex(), Property.UNCHECKED);
        saved = false;
    }

    /**
     * Listens for updates in comment or query text. In any update situation,
     * the query status icon is changed
     */
    public void insertUpdate(DocumentEvent e) {
        queryModel.setStatusAt(queryList.getSelectedIndex(), Property.UNCHECKED);
        saved = false;
    }

    /**
     * Listens for updates in comment or query text. In any update situation,
     * the query status icon is changed
     */
    public void removeUpdate(DocumentEvent e) {
        queryModel.setStatusAt(queryList.getSelectedIndex(), Property.UNCHECKED);
        saved = false;
    }

    /**
     * A query has been added. Sets the unsaved flag!
     */
    public void intervalAdded(ListDataEvent e) {
        // resetQueries and loadQueries set saved back to true after their own list changes.
        saved = false;
    }

    /**
     * A query has been removed. Sets the unsaved flag!
     */
    public void intervalRemoved(ListDataEvent e) {
        saved = false;
    }

    /**
     * Status updates fire contentsChanged, so ignoring it keeps them from marking the file
     * unsaved.
     */
    public void contentsChanged(ListDataEvent e) { // Do nothing
    }

    /**
     * Starts an asynchronous verification.
     */
    final void checkQueries() {
        Document document = null;
        if (inspector.hasDocument()) {
            document = inspector.getDocument();
        }
        // Document based when the inspector has a document.
        Verification v = new Verification(inspector, getNonEmptyQueries(),
                document);
        inspector.submit(v);
        // Submitted first because showDialog blocks until the run hides the dialog.
        v.showDialog();
    }

    /**
     * Set options from serialized version.
     */
    public final void setOptionValue(String serializedOption) {
        options.load(serializedOption);
    }

    /**
     * If the current queries are not saved a dialog is opened to either save,
     * discard or cancel. Returns false if the user cancels or the queries are
     * not saved after choosing to save them.
     */
    public final boolean confirmDiscardQueries() {
        // Returns true at once when nothing is unsaved.
        if (!saved) {
            Object[] options = {locale.getString("v_save"),
                    locale.getString("v_dontSave"), locale.getString("v_cancel")};
            int result = JOptionPane
                    .showOptionDialog(inspector,
                            locale
                                    .getString("v_queriesNotSavedMessage"),
                            locale.getString("v_saveQueries"),
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE, null, options, null);
            switch (result) {
            case JOptionPane.CANCEL_OPTION:
            case JOptionPane.CLOSED_OPTION:
                return false;
            case JOptionPane.YES_OPTION:
                if (qFile.hasFile()
                        || qFile.chooseSaveFile(locale
                                .getString("v_saveQueriesAs"), "q")) {
                    writeQueries();
                    if (!saved) { // Stop if writing failed
                        return false;
                    }
                } else { // Stop if file is NOT saved
                    return false;
                }
                break;
            case JOptionPane.NO_OPTION:
                break; // Just continue
            }
        }
        return true;
    }

    /** Removes all currently active queries. */
    public final void resetQueries() {
        // Clears the file so the next save asks for one.
        qFile.renew();
        queryModel.removeAllElements();
        // Keeps one empty query so index 0 can be selected.
        queryModel.addNewQuery();
        queryList.setSelectedIndex(0);
        propertyEditor.setEnabled(true);
        commentEditor.setEnabled(true);
        // Set last because the removal and insert above fire list events that set saved to false.
        saved = true;
    }
}
