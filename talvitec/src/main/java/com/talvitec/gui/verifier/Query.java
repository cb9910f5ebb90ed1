package com.talvitec.gui.verifier;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.SimpleAttributeSet;

/**
 * Query storage class.
 */
public final class Query {

    /** Query text. */
    PlainDocument queryText;

    /** Comment text. */
    PlainDocument commentText;

    /** Style for text. */
    AttributeSet attributes = new SimpleAttributeSet();

    /**
     * Status for property: 1 satisfied, 2 not satisfied, 3 maybe satisfied,
     * 4 unknown. Initially we don't know the status.
     */
    private int status = Property.UNCHECKED;

    /** Constructs an empty query. */
    public Query() {
        // Both documents start empty, so the getters return an empty string, not null.
        queryText = new PlainDocument();
        commentText = new PlainDocument();
    }

    /**
     * Returns the query property.
     * 
     * @return a valid query string.
     */
    public final String getQueryText() {
        try {
            // The null below is reached only if getText throws.
            return queryText.getText(0, queryText.getLength());
        } catch (BadLocationException ble) { // Does not happen
        }
        return null;
    }

    /**
     * Returns the query property's comment.
     * 
     * @return a valid comment string.
     */
    public final String getCommentText() {
        try {
            return commentText.getText(0, commentText.getLength());
        } catch (BadLocationException ble) { // Does not happen
        }
        return null;
    }

    /**
     * Sets the status.
     */
    public final void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns the status.
     * 
     * @return property status.
     */
    public final int getStatus() {
        return status;
    }

    /**
     * Converts multi line property strings to single line.
     * 
     * @return single line property.
     */
    public final String getSingleLineQuery() {
        String text = getQueryText();
        StringBuffer singleLine = new StringBuffer();
        int current = 0;
        // Each line is trimmed and lines are joined with one space. Example: "A[] x " then "  and
        // y" gives "A[] x and y". A trailing newline leaves a trailing space.
        for (int next = text.indexOf('\n'); next > -1; next = text.indexOf('\n',
                current)) {
            singleLine.append(text.substring(current, next).trim());
            singleLine.append(' ');
            current = next + 1;
        }
        singleLine.append(text.substring(current).trim());
        return new String(singleLine);
    }

} // Query
