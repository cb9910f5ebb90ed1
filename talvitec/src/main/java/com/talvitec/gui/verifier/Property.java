/*
 * Holds a property's text and its comment in two PlainDocuments that text components can edit
 * directly, plus a status that starts as UNCHECKED and is one of four constants.
 */
package com.talvitec.gui.verifier;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.SimpleAttributeSet;

/** 
 * Holds the text, the comment and the status of a particular
 * property.
 */

public class Property {

	/**
	 * Getters and setters read and replace these documents' whole contents, so edits made through
	 * a component are what getProperty returns.
	 */
	PlainDocument theProperty;
	PlainDocument theComment;
	AttributeSet myStyle = new SimpleAttributeSet();
    
	public static final int OKAY = 1;
	public static final int NOT_OKAY = 2;
	public static final int MAYBE = 3;
	public static final int UNCHECKED = 4;

	private int status = UNCHECKED;
    
	public Property(String prop, String comm) {
		try {
			theProperty = new PlainDocument();
			theProperty.insertString(0, prop, myStyle);
			theComment = new PlainDocument();
			theComment.insertString(0, comm, myStyle);
		} catch (BadLocationException ble) {}
	}
    
	public Property() {
		theProperty = new PlainDocument();
		theComment = new PlainDocument();
	}
    
	public String getProperty() {
		try {
			return theProperty.getText(0, theProperty.getLength());
		} catch (BadLocationException ble) {
			return null;
		}
	}
    
	public void setProperty(String p) {
		try {
			// Replaces the whole text; offsets 0 and the current length always lie inside the
			// document.
			theProperty.remove(0, theProperty.getLength());
			theProperty.insertString(0, p, myStyle);
		} catch (BadLocationException ble) {}
	}

	public PlainDocument getPropertyDocument() {
		return theProperty;
	}
    
	public String getComment() {
		try {
			return theComment.getText(0, theComment.getLength());
		} catch (BadLocationException ble) {
			return null;
		}
	}
    
	public void setComment(String c) {
		try {
			theComment.remove(0, theComment.getLength());
			theComment.insertString(0, c, myStyle);            
		} catch (BadLocationException ble) {}
	}
    
	public PlainDocument getCommentDocument() {
		return theComment;
	}
    
	public void setStatus(int status) {
		this.status = status;
	}
    
	public int getStatus() {
		return status;
	}

	/**
	 * Returns the property, but with line shifts replaced with a space
	 * and the white space at the beginning and end of each line removed
	 */
	public String getShortProperty() {
		String s = getProperty();
		StringBuffer out = new StringBuffer();
		int j = 0;
		// Each newline ends a line that is trimmed and followed by one space: "  a\n  b  \nc"
		// gives "a b c", and an empty line adds an extra space, so "a\n\nb" gives "a  b".
		for (int k = s.indexOf('\n'); k > -1; k = s.indexOf('\n', j)) {
			out.append(s.substring(j, k).trim()).append(' ');
			j = k + 1;
		}
		// The text after the last newline, or the whole text when there is none, is trimmed and
		// gets no trailing space.
		out.append(s.substring(j).trim());
		return new String(out);
	}

}
