package com.talvitec.gui.editor;

import javax.swing.text.Segment;

import org.syntax.jedit.KeywordMap;
import org.syntax.jedit.tokenmarker.TokenMarker;

/**
 * Splits a line into highlighting tokens. The byte returned carries the state into the next line.
 */
public final class TalvitecTokenMarker extends TokenMarker {

    /**
     * Built once by getKeywords and shared by every instance.
     */
    private static KeywordMap keywords;

    /**
     * Stays false, so '#' neither starts a token nor ends the current word.
     */
    private boolean preprocessorEnabled = false;

    private KeywordMap lookupMap;

    /**
     * Start of text not yet passed to addToken.
     */
    private int tokenStart;

    /**
     * Start of the current word candidate. markKeyword moves it past each delimiter.
     */
    private int wordStart;

    /**
     * Creates a new <code>TalvitecTokenMarker</code>.
     *  
     */
    public TalvitecTokenMarker() {
        this(false, getKeywords());
    }

    /**
     * Builds the shared keyword map on first use.
     */
    private static KeywordMap getKeywords() {
        if (keywords == null) {
            keywords = new KeywordMap(false);
            keywords.add("chan", (byte) 8);
            keywords.add("clock", (byte) 8);
            keywords.add("bool", (byte) 8);
            keywords.add("int", (byte) 8);
            keywords.add("void", (byte) 8);
            keywords.add("struct", (byte) 8);
            keywords.add("enum", (byte) 8);
            keywords.add("typedef", (byte) 8);
            keywords.add("scalar", (byte) 8);
            keywords.add("urgent", (byte) 8);
            keywords.add("broadcast", (byte) 8);

            // Talvitec keywords
            keywords.add("priority", (byte) 6);
            keywords.add("commit", (byte) 6);
            keywords.add("const", (byte) 6);
            keywords.add("meta", (byte) 6);
            keywords.add("init", (byte) 6);
            keywords.add("invariant", (byte) 6);
            keywords.add("location", (byte) 6);
            keywords.add("process", (byte) 6);
            keywords.add("rate", (byte) 6);
            keywords.add("state", (byte) 6);
            keywords.add("guard", (byte) 6);
            keywords.add("sync", (byte) 6);
            keywords.add("assign", (byte) 6);
            keywords.add("system", (byte) 6);
            keywords.add("progress", (byte) 6);
            keywords.add("trans", (byte) 6);

            keywords.add("deadlock", (byte) 6);

            keywords.add("and", (byte) 6);
            keywords.add("or", (byte) 6);
            keywords.add("not", (byte) 6);
            keywords.add("imply", (byte) 6);

            keywords.add("true", (byte) 7);
            keywords.add("false", (byte) 7);

            keywords.add("for", (byte) 6);

            keywords.add("forall", (byte) 6);
            keywords.add("exists", (byte) 6);

            keywords.add("while", (byte) 6);
            keywords.add("do", (byte) 6);
            keywords.add("if", (byte) 6);
            keywords.add("else", (byte) 6);

            keywords.add("return", (byte) 6);

            keywords.add("switch", (byte) 6);
            keywords.add("case", (byte) 6);
            keywords.add("default", (byte) 6);

            keywords.add("rate", (byte) 6);

            keywords.add("before_update", (byte) 6);
            keywords.add("after_update", (byte) 6);
        }
        return keywords;
    }

    /**
     * Creates a new <code>TalvitecTokenMarker</code> with the specified
     * <code>keywords</code>.
     * 
     * @param cppHighlighting
     *            ignored; preprocessor highlighting stays disabled
     * @param keywords
     *            Keywords to highlight
     */
    private TalvitecTokenMarker(boolean cppHighlighting, KeywordMap keywords) {
        lookupMap = keywords;
    }

    /**
     * Mark tokens in specified <code>line</code>.
     */
    public final byte markTokensImpl(byte state, Segment line, int lineIndex) {
        char[] array = line.array;
        int offset = line.offset;

        // Both cursors start at the segment offset, not at 0, because the line is a window into a
        // larger array.
        tokenStart = offset;
        wordStart = offset;
        int length = line.count + offset;

        boolean lastEscaped = false;
      loop: for (int i = offset; i < length; i++) {
            int i1 = (i + 1);

            char ch;
            // A backslash toggles the escape flag and is skipped, so a doubled backslash cancels
            // itself and an escaped quote does not open a string.
            if ((ch = array[i]) == '\\') {
                lastEscaped = !lastEscaped;
                continue;
            }

            switch (state) {
            case 0:
                switch (ch) {
                case '"':
                    // Looking up the word before the quote first lets a keyword directly before it
                    // still be highlighted.
                    markKeyword(line, i);
                    if (lastEscaped) {
                        lastEscaped = false;
                    }
                    else {
                        addToken(i - tokenStart, state);
                        state = 3;
                        wordStart = i;
                        tokenStart = i;
                    }
                    break;
                case '#':
                    if (lastEscaped) {
                        lastEscaped = false;
                    }
                    else if (preprocessorEnabled) {
                        markKeyword(line, i);
                        addToken(i - tokenStart, state);
                        addToken(length - i, (byte) 7);
                        wordStart = length;
                        tokenStart = length;
                        break loop;
                    }
                    break;
                case '\'':
                    markKeyword(line, i);
                    if (lastEscaped) {
                        lastEscaped = false;
                    }
                    else {
                        addToken(i - tokenStart, state);
                        state = 4;
                        wordStart = i;
                        tokenStart = i;
                    }
                    break;
                case '/':
                    lastEscaped = false;
                    markKeyword(line, i);

                    // The length check keeps array[i1] inside the line.
                    if ((length - i) > 1) {
                        switch (array[i1]) {
                        case '*':
                            addToken(i - tokenStart, state);
                            wordStart = i;
                            tokenStart = i;
                            if ((length - i) > 2 && array[i + 2] == '*')
                                state = 2;
                            else
                                state = 1;
                            break;
                        case '/':
                            addToken(i - tokenStart, state);
                            // A line comment takes the rest of the line with id 1 and ends the
                            // scan.
                            addToken(length - i, (byte) 1);
                            wordStart = length;
                            tokenStart = length;
                            break loop;
                        }
                    }
                    break;
                default:
                    lastEscaped = false;
                    // Any character other than a letter, digit or underscore closes the current
                    // word.
                    if (!Character.isLetterOrDigit(ch) && ch != '_')
                        markKeyword(line, i);
                    break;
                }
                break;
            case 1:
            case 2:
                lastEscaped = false;
                if (ch == '*' && (length - i) > 1 && array[i1] == '/') {
                    i++;
                    addToken((i + 1) - tokenStart, state);
                    state = 0;
                    tokenStart = wordStart = i + 1;
                }
                break;
            case 3: // String literal
                if (lastEscaped)
                    lastEscaped = false;
                else if (ch == '"') {
                    // The closing quote is included in the token.
                    addToken(i1 - tokenStart, state);
                    state = 0;
                    wordStart = i1;
                    tokenStart = i1;
                }
                break;
            case 4: // Character literal
                if (lastEscaped)
                    lastEscaped = false;
                else if (ch == '\'') {
                    // Emitted with id 3, the same id that state 3 gives its strings.
                    addToken(i1 - tokenStart, (byte) 3);
                    state = 0;
                    wordStart = i1;
                    tokenStart = i1;
                }
                break;
            default:
                // Any state outside 0 to 4 throws.
                throw new InternalError("Invalid state: " + state);
            }
        }

        // Flushes a word that runs up to the end of the line.
        if (state == 0)
            markKeyword(line, length);

        switch (state) {
        // An unclosed literal is emitted with id 10 and the state is reset, so literals never
        // continue onto the next line. Comment states pass through and continue.
        case 3:
        case 4:
            addToken(length - tokenStart, (byte) 10);
            state = 0;
            break;
        case 7:
            addToken(length - tokenStart, state);
            if (!lastEscaped)
                state = 0;
        default:
            addToken(length - tokenStart, state);
            break;
        }

        return state;
    }

    /**
     * Marks current word as a keyword if it matches anything in the keyword
     * match.
     */
    private boolean markKeyword(Segment line, int i1) {
        // Example: for "int x" with both cursors at 0, the call at the space (i1 = 3) looks up
        // "int". On a match it emits 3 characters and sets tokenStart to 3; wordStart becomes 4.
        int wlen = i1 - wordStart;
        byte id = lookupMap.lookup(line, wordStart, wlen);
        if (id != 0) {
            // Text between the pending start and the word is emitted first with id 0.
            if (wordStart != tokenStart)
                addToken(wordStart - tokenStart, (byte) 0);
            addToken(wlen, id);
            tokenStart = i1;
        }
        wordStart = i1 + 1;
        // Always false; callers ignore it.
        return false;
    }
}
