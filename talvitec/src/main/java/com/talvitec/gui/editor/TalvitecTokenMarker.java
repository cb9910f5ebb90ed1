/*
 * Splits a line of text into highlight tokens for the jEdit syntax package, taking the state left
 * by the previous line and returning the state for the next, so a block comment can span lines.
 * Two offsets drive the scan: tokenStart, where the pending token begins, and wordStart, where the
 * current word begins. Each non-word character ends the word, and markKeyword looks it up in a
 * shared keyword map, emitting a keyword token when it is found. Quotes and comment openers switch
 * the state until their closing characters, and at the line end the pending text is emitted with
 * the final state.
 */
package com.talvitec.gui.editor;

import javax.swing.text.Segment;

import org.syntax.jedit.KeywordMap;
import org.syntax.jedit.tokenmarker.Token;
import org.syntax.jedit.tokenmarker.TokenMarker;

public final class TalvitecTokenMarker extends TokenMarker {

    /**
     * Built on first use and shared by every instance.
     */
    private static KeywordMap keywords;

    private boolean preprocessorEnabled = false;

    private KeywordMap lookupMap;

    /**
     * Array offset where the pending token starts; all text before it has already gone to
     * addToken.
     */
    private int tokenStart;

    /**
     * Array offset of the word being read; markKeyword looks it up when a non-word character ends
     * it.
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
            // The false argument makes lookups case sensitive, so "Int" is not highlighted.
            keywords = new KeywordMap(false);
            // Type words get KEYWORD3, statement and query words get KEYWORD1, and true and false
            // get KEYWORD2.
            keywords.add("chan", Token.KEYWORD3);
            keywords.add("clock", Token.KEYWORD3);
            keywords.add("bool", Token.KEYWORD3);
            keywords.add("int", Token.KEYWORD3);
            keywords.add("void", Token.KEYWORD3);
            keywords.add("struct", Token.KEYWORD3);
            keywords.add("enum", Token.KEYWORD3);
            keywords.add("typedef", Token.KEYWORD3);
            keywords.add("scalar", Token.KEYWORD3);
            keywords.add("urgent", Token.KEYWORD3);
            keywords.add("broadcast", Token.KEYWORD3);

            // Talvitec keywords
            keywords.add("priority", Token.KEYWORD1);
            keywords.add("commit", Token.KEYWORD1);
            keywords.add("const", Token.KEYWORD1);
            keywords.add("meta", Token.KEYWORD1);
            keywords.add("init", Token.KEYWORD1);
            keywords.add("invariant", Token.KEYWORD1);
            keywords.add("location", Token.KEYWORD1);
            keywords.add("process", Token.KEYWORD1);
            keywords.add("rate", Token.KEYWORD1);
            keywords.add("state", Token.KEYWORD1);
            keywords.add("guard", Token.KEYWORD1);
            keywords.add("sync", Token.KEYWORD1);
            keywords.add("assign", Token.KEYWORD1);
            keywords.add("system", Token.KEYWORD1);
            keywords.add("progress", Token.KEYWORD1);
            keywords.add("trans", Token.KEYWORD1);

            keywords.add("deadlock", Token.KEYWORD1);

            keywords.add("and", Token.KEYWORD1);
            keywords.add("or", Token.KEYWORD1);
            keywords.add("not", Token.KEYWORD1);
            keywords.add("imply", Token.KEYWORD1);

            keywords.add("true", Token.KEYWORD2);
            keywords.add("false", Token.KEYWORD2);

            keywords.add("for", Token.KEYWORD1);

            keywords.add("forall", Token.KEYWORD1);
            keywords.add("exists", Token.KEYWORD1);

            keywords.add("while", Token.KEYWORD1);
            keywords.add("do", Token.KEYWORD1);
            keywords.add("if", Token.KEYWORD1);
            keywords.add("else", Token.KEYWORD1);

            keywords.add("return", Token.KEYWORD1);

            keywords.add("switch", Token.KEYWORD1);
            keywords.add("case", Token.KEYWORD1);
            keywords.add("default", Token.KEYWORD1);

            keywords.add("rate", Token.KEYWORD1);

            keywords.add("before_update", Token.KEYWORD1);
            keywords.add("after_update", Token.KEYWORD1);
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

        tokenStart = offset;
        wordStart = offset;
        // length is an end offset into array, not a count: offset 10 with count 5 gives 15, so the
        // loop covers 10 to 14.
        int length = line.count + offset;

        boolean lastEscaped = false;
      loop: for (int i = offset; i < length; i++) {
            int i1 = (i + 1);

            char ch = array[i];
            // A backslash flips lastEscaped and is skipped; with two backslashes before a quote,
            // the second cancels the first, so the quote is not escaped.
            if (ch == '\\') {
                lastEscaped = !lastEscaped;
                continue;
            }

            switch (state) {
            case Token.NULL:
                switch (ch) {
                // The word before the quote is checked first; an unescaped quote flushes the
                // pending text as NULL and opens a string token that starts at the quote itself.
                case '"':
                    markKeyword(line, i);
                    if (lastEscaped) {
                        lastEscaped = false;
                    }
                    else {
                        addToken(i - tokenStart, state);
                        state = Token.LITERAL1;
                        wordStart = i;
                        tokenStart = i;
                    }
                    break;
                // With preprocessorEnabled false, a '#' only clears a pending escape; it stays
                // ordinary text and does not end the current word.
                case '#':
                    if (lastEscaped) {
                        lastEscaped = false;
                    }
                    else if (preprocessorEnabled) {
                        markKeyword(line, i);
                        addToken(i - tokenStart, state);
                        addToken(length - i, Token.KEYWORD2);
                        wordStart = length;
                        tokenStart = length;
                        break loop;
                    }
                    break;
                // A single quote opens a character literal the same way a double quote opens a
                // string.
                case '\'':
                    markKeyword(line, i);
                    if (lastEscaped) {
                        lastEscaped = false;
                    }
                    else {
                        addToken(i - tokenStart, state);
                        state = Token.LITERAL2;
                        wordStart = i;
                        tokenStart = i;
                    }
                    break;
                case '/':
                    lastEscaped = false;
                    markKeyword(line, i);

                    if ((length - i) > 1) {
                        switch (array[i1]) {
                        case '*':
                            addToken(i - tokenStart, state);
                            wordStart = i;
                            tokenStart = i;
                            if ((length - i) > 2 && array[i + 2] == '*')
                                state = Token.COMMENT2;
                            else
                                state = Token.COMMENT1;
                            break;
                        case '/':
                            addToken(i - tokenStart, state);
                            // A line comment takes the rest of the line as COMMENT1 and ends the
                            // scan.
                            addToken(length - i, Token.COMMENT1);
                            wordStart = length;
                            tokenStart = length;
                            break loop;
                        }
                    }
                    break;
                // Letters, digits and '_' extend the current word; any other character ends it and
                // triggers the keyword check.
                default:
                    lastEscaped = false;
                    if (!Character.isLetterOrDigit(ch) && ch != '_')
                        markKeyword(line, i);
                    break;
                }
                break;
            case Token.COMMENT1:
            case Token.COMMENT2:
                lastEscaped = false;
                // Only '*' followed by '/' closes a comment; i skips the '/', so the token covers
                // the pair: a comment opened at 4 with its '*' at 9 gives a token of length 7.
                if (ch == '*' && (length - i) > 1 && array[i1] == '/') {
                    i++;
                    addToken((i + 1) - tokenStart, state);
                    state = Token.NULL;
                    tokenStart = wordStart = i + 1;
                }
                break;
            case Token.LITERAL1: // String literal
                // An escaped quote is kept inside the string; an unescaped one closes it, and i1
                // makes the token include that quote.
                if (lastEscaped)
                    lastEscaped = false;
                else if (ch == '"') {
                    addToken(i1 - tokenStart, state);
                    state = Token.NULL;
                    wordStart = i1;
                    tokenStart = i1;
                }
                break;
            case Token.LITERAL2: // Character literal
                if (lastEscaped)
                    lastEscaped = false;
                else if (ch == '\'') {
                    // Emitted as LITERAL1, the same id that strings get.
                    addToken(i1 - tokenStart, Token.LITERAL1);
                    state = Token.NULL;
                    wordStart = i1;
                    tokenStart = i1;
                }
                break;
            default:
                // Any other state throws.
                throw new InternalError("Invalid state: " + state);
            }
        }

        // A word running up to the line end is looked up too, with length as its end.
        if (state == Token.NULL)
            markKeyword(line, length);

        switch (state) {
        // An unclosed literal is emitted as INVALID and the state is reset, so literals never
        // continue onto the next line. Comment states pass through and continue.
        case Token.LITERAL1:
        case Token.LITERAL2:
            addToken(length - tokenStart, Token.INVALID);
            state = Token.NULL;
            break;
        case Token.KEYWORD2:
            addToken(length - tokenStart, state);
            if (!lastEscaped)
                state = Token.NULL;
        // NULL and the comment states emit the remaining text with their state, and returning a
        // comment state makes the next line resume inside it.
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
        // wlen is the word's length; a word not in the map emits nothing and stays in the pending
        // token.
        int wlen = i1 - wordStart;
        byte id = lookupMap.lookup(line, wordStart, wlen);
        if (id != Token.NULL) {
            // Text between the pending start and the word is emitted first as NULL.
            if (wordStart != tokenStart)
                addToken(wordStart - tokenStart, Token.NULL);
            addToken(wlen, id);
            tokenStart = i1;
        }
        // The next word starts after the ending character: in "int x" the space at 3 emits "int"
        // as KEYWORD3 and sets wordStart to 4.
        wordStart = i1 + 1;
        return false;
    }
}
