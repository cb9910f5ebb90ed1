package com.talvitec.gui.verifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.DefaultListModel;
import javax.swing.text.BadLocationException;

/**
 * This class provides a list model for verifications.
 */
final class QueryListModel extends DefaultListModel {

    /** Reference to the verifier. */
    private Verifier verifier;

    /** Constructor. */
    public QueryListModel(Verifier verifier) {
        this.verifier = verifier;
        // A new model always holds one empty query.
        addNewQuery();
    }

    /**
     * Sets the query status at given index and fires a content changed
     * event.
     */
    public final void setStatusAt(int i, int status) {
        Query query = (Query) elementAt(i);
        query.setStatus(status);
        // Repaints row i so its status icon updates.
        fireContentsChanged(this, i, i);
    }

    /**
     * Loads this list model using the query file from the specified location.
     * The current contents of this model will be erased.
     * 
     * @param url
     *            the URL of the file to load.
     * @return the number of queries in this model
     * @throws IOException
     *             if queries are not loaded.
     */
    public final int loadFromUrl(URL url) throws IOException {
        // ISO-8859-1 matches writeQueries.
        BufferedReader reader = new BufferedReader(new InputStreamReader(url
                .openStream(), "ISO-8859-1"));
        try {
            // Create empty property list
            removeAllElements();
            // A new property is read for each read round
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and "//" lines are skipped here. "//NO_QUERY" only counts on the
                // line after a comment block.
                if (line.length() > 0 && !line.startsWith("//")) {
                    // When a comment start line is detected, a multiple line
                    // comment is expected before the query
                    String comment = "";
                    if (line.equals("/*")) {
                        line = reader.readLine();
                        if (line != null && !line.equals("*/")) {
                            // Read until line that only contains the string
                            // "*/"
                            comment += line;
                            line = reader.readLine();
                            while (line != null && !line.equals("*/")) {
                                comment += '\n' + line;
                                line = reader.readLine();
                            }
                            // Unquote slashes and backslashes
                            comment = comment.replaceAll(
                                    "([^\\\\]?)\\\\/", "$1/");
                            comment = comment.replaceAll("\\\\\\\\", "\\\\");
                            // Convert escape sequences to nonascii characters
                            comment = Verifier.unescapeUnicode(comment);
                        }
                        // Read next line which is the query
                        line = reader.readLine();
                    }
                    StringBuffer query = new StringBuffer();
                    // Join lines ending with a backslash into a multi line
                    // query
                    if (line != null && !line.equals("//NO_QUERY")) { // Ensure not empty
                        // The trailing backslash is dropped and replaced by a newline. Example:
                        // "A[] x\" then "y" gives "A[] x", newline, "y".
                        while (line.endsWith("\\")) {
                            query.append(line.substring(0,
                                            line.length() - 1)).append('\n');
                            line = reader.readLine();
                        }
                        query.append(line);
                    }
                    // Create a new property and set text
                    Query loaded = new Query();
                    try {
                        // The Query is new, so removing its content changes nothing.
                        loaded.commentText.remove(0,
                                loaded.commentText.getLength());
                        loaded.commentText.insertString(0, comment,
                                loaded.attributes);
                    } catch (BadLocationException ble) {
                        // Does not happen
                    }
                    try {
                        loaded.queryText.remove(0,
                                loaded.queryText.getLength());
                        loaded.queryText.insertString(0, query.toString(),
                                loaded.attributes);
                    } catch (BadLocationException ble) {
                        // Does not happen
                    }
                    // No document listeners are added here. loadQueries adds them afterwards.
                    addElement(loaded);
                }
            }
        } finally { // Close file
            reader.close();
        }
        // Zero when the file holds no queries, which leaves the model empty.
        return size();
    }

    /**
     * Adds an empty query.
     */
    public final Query addNewQuery() {
        return insertNewQuery(size());
    }

    /**
     * Inserts an empty property to the index position.
     */
    public final Query insertNewQuery(int index) {
        Query query = new Query();
        // Edits in either document mark the file unsaved and reset the status.
        query.queryText.addDocumentListener(verifier);
        query.commentText.addDocumentListener(verifier);
        // Fires intervalAdded, which marks the file unsaved.
        insertElementAt(query, index);
        return query;
    }

} // QueryListModel
