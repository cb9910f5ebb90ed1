package com.talvitec.util.error;

import javax.swing.JOptionPane;

/**
 * An error reporter that tells the user through a dialog of the given message type. A question
 * (JOptionPane.QUESTION_MESSAGE) is asked with Yes and No, and errorMessage answers true for Yes.
 */
public class DialogError extends AbstractError {
    private String title;

    private int messageType;

    public DialogError(String title, int messageType) {
        this.title = title;
        this.messageType = messageType;
    }

    public boolean errorMessage(String msg) {
        if (messageType == JOptionPane.QUESTION_MESSAGE) {
            return JOptionPane.showConfirmDialog(null, msg, title,
                    JOptionPane.YES_NO_OPTION, messageType) == JOptionPane.YES_OPTION;
        }
        JOptionPane.showMessageDialog(null, msg, title, messageType);
        return true;
    }

    /** The same as errorMessage, under the name the newer panes use. */
    public void show(String msg) {
        errorMessage(msg);
    }

    /**
     * Reports an exception that should never happen, with the text after it, and ends the
     * program, which cannot go on without what failed.
     */
    public void unexpectedThrow(Throwable e, String text) {
        e.printStackTrace();
        errorMessage("Internal error: " + e.getMessage() + text);
        System.exit(1);
    }
}
