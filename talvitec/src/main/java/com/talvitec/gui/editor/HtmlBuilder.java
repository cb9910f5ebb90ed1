package com.talvitec.gui.editor;

/**
 * Builds an HTML fragment. Text goes through appendEscaped; markup goes through appendRaw or the
 * begin and end methods.
 */
final class HtmlBuilder {

    private StringBuffer buffer  = new StringBuffer();

    private boolean breakAllowed = false;

    private boolean needsParagraphBreak = false;

    /**
     * The editor argument is not kept.
     */
    public HtmlBuilder(PTEditorControl editor) {
    }

    /**
     * Example: "a   b" with three spaces becomes "a &nbsp; b", which keeps the width of the run in
     * HTML.
     */
    public final void appendEscaped(String s) {
        flushBreak();

        // Escape HTML special characters; every second space of a run becomes &nbsp;
        boolean lastWasSpace = false;
        for (int i = 0, n = s.length(); i < n; i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '\n':
                // The newline character itself is still appended below
                buffer.append("<br>");
                lastWasSpace = false;
                break;
            case '<':
                lastWasSpace = false;
                buffer.append("&lt;");
                continue;
            case '>':
                lastWasSpace = false;
                buffer.append("&gt;");
                continue;
            case '&':
                lastWasSpace = false;
                buffer.append("&amp;");
                continue;
            case ' ':
                if (lastWasSpace) {
                    lastWasSpace = false;
                    buffer.append("&nbsp;");
                    continue;
                }
                else {
                    lastWasSpace = true;
                    buffer.append(' ');
                    continue;
                }
            case '"':
                lastWasSpace = false;
                buffer.append("&quot;");
                continue;
            default:
                lastWasSpace = false;
                break;
            }

            // Masking with 0xFFFF gives the char's code unit. Anything at or above 0xA0 becomes a
            // numeric reference, e.g. 'é' (233) becomes "&#233;".
            int code = 0xFFFF & ch;
            if (code < 0xA0)
                buffer.append(ch);
            else {
                buffer.append("&#");
                buffer.append(Integer.toString(code));
                buffer.append(';');
            }
        }
    }

    public final String toString() {
        return buffer.toString();
    }

    /**
     * Writes a pending paragraph break before the next content. It also sets breakAllowed, so
     * after any content markParagraph records a break.
     */
    private void flushBreak() {
        if (needsParagraphBreak) {
            buffer.append("<br><br>"); // Paragraph break
            needsParagraphBreak = false;
        }
        breakAllowed = true;
    }

    public final void beginBold() {
        flushBreak();
        buffer.append("<b>");
    }

    /**
     * End tags do not flush, so a pending break never lands between content and its closing tag.
     */
    public final void endBold() {
        buffer.append("</b>");
    }

    public final void beginEmphasis() {
        flushBreak();
        buffer.append("<em>");
    }

    public final void endEmphasis() {
        buffer.append("</em>");
    }

    public final void newLine() {
        buffer.append("<br>");
    }

    /**
     * A break that is pending when the quote opens is dropped.
     */
    public final void beginBlockquote() {
        buffer.append("<blockquote>");
        needsParagraphBreak = false;
        breakAllowed = true;
    }

    public final void endBlockquote() {
        buffer.append("</blockquote>");
        breakAllowed = false;
    }

    /**
     * Only records the break, which is written when the next content arrives; trailing marks
     * produce nothing.
     */
    public final void markParagraph() {
        if (breakAllowed)
            needsParagraphBreak = true;
    }

    public final void appendRaw(String s) {
        flushBreak();
        buffer.append(s);
    }
}
