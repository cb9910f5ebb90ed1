/*
 * Parses the text with a hand-written scanner. The whole input is held in text; next advances one
 * token, using the kinds and tokenImage from XTAReaderConstants. parse and readProcess consume
 * tokens and cut raw substrings of text between remembered offsets, so the original wording and
 * comments survive. Statements outside processes are sorted into declaration or instantiation
 * text. Inside a process, state, commit, urgent, init and trans build locations and edges, and
 * every other statement goes into the template's declaration. Undefined location names and
 * unexpected tokens end the read with an IOException.
 */
package com.talvitec.model.io2;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the textual .xta format and the older .ta format into a new document. Declarations,
 * parameters and labels are kept as the text they are written in; only the process structure
 * (state, commit, urgent, init, trans) is parsed. Locations and labels get a default grid layout,
 * which a .ugi file read afterwards replaces.
 */
public class XTAReader implements XTAReaderConstants {

    /** Distance between locations on the default grid, and locations per row. */
    private static final int GRID = 150, COLUMNS = 4;

    /**
     * Maps keyword text to its kind for every kind from BODY to FROM, so one lookup tells a
     * keyword from an identifier.
     */
    private static final Map<String, Integer> KEYWORDS = new HashMap<String, Integer>();

    static {
        for (int k = BODY; k <= FROM; k++)
            KEYWORDS.put(image(k), k);
    }

    private String text;
    /**
     * Scan position; after next it equals end, the end of the current token.
     */
    private int pos;
    /** The current token: its kind and where it begins and ends. */
    private int kind, begin, end;
    /** The end of the token before the current one. */
    private int last;

    public XTAReader(InputStream stream) throws IOException {
        text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        next();
    }

    /** The text of a keyword or operator token kind. */
    private static String image(int kind) {
        // Drops the first and last character of the tokenImage entry, keeping the text between
        // them.
        return tokenImage[kind].substring(1, tokenImage[kind].length() - 1);
    }

    private void next() {
        // Saved before skipping, so last is the end of the previous token without any whitespace
        // or comments after it.
        last = end;
        while (pos < text.length()) {
            if (Character.isWhitespace(text.charAt(pos)))
                pos++;
            else if (text.startsWith("//", pos))
                pos = text.indexOf('\n', pos) < 0 ? text.length() : text.indexOf('\n', pos);
            else if (text.startsWith("/*", pos))
                pos = text.indexOf("*/", pos + 2) < 0 ? text.length() : text.indexOf("*/", pos + 2) + 2;
            else
                break;
        }
        begin = end = pos;
        // Only whitespace or comments remain: an EOF token with begin and end at the text's
        // length.
        if (pos == text.length()) {
            kind = EOF;
            return;
        }
        char c = text.charAt(pos);
        // Identifiers are letters, digits and underscores, starting with a letter or underscore.
        if (Character.isLetter(c) || c == '_') {
            while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'))
                end++;
            Integer keyword = KEYWORDS.get(text.substring(begin, end));
            kind = keyword == null ? ID : keyword;
        } else if (Character.isDigit(c)) {
            // NAT covers digits only; no sign or fraction.
            while (end < text.length() && Character.isDigit(text.charAt(end)))
                end++;
            kind = NAT;
        } else {
            // The longest operator that matches, e.g. "->" rather than "-".
            kind = ERROR;
            // Any operator match replaces the one-character ERROR token. The test is >= end, so
            // among matches of equal length the later kind wins.
            end = pos + 1;
            for (int k = BECOMES; k <= GRT; k++)
                if (text.startsWith(image(k), pos) && pos + image(k).length() >= end) {
                    kind = k;
                    end = pos + image(k).length();
                }
        }
        pos = end;
    }

    private IOException error(String expected) {
        // The line is counted from the newlines before the current token.
        int line = 1;
        for (int i = 0; i < begin; i++)
            if (text.charAt(i) == '\n')
                line++;
        return new IOException("Line " + line + ": expected " + expected + " but found "
                               + (kind == EOF ? "the end of the file" : "'" + text.substring(begin, end) + "'"));
    }

    /**
     * Consumes the token on a match; otherwise the message names the expected kind's tokenImage.
     */
    private void expect(int k) throws IOException {
        if (kind != k)
            throw error(tokenImage[k]);
        next();
    }

    private String id() throws IOException {
        // The text is taken before expect moves begin and end.
        String id = text.substring(begin, end);
        expect(ID);
        return id;
    }

    private boolean comma() {
        if (kind != COMMA)
            return false;
        // Consumes an optional comma; it drives the do-while lists of names and transitions.
        next();
        return true;
    }

    /** Whether the current token starts an instantiation, "P1 = P(1);" or "P1 := P(1);". */
    private boolean isInstantiation() {
        if (kind != ID)
            return false;
        // Saves the scanner's whole state, looks one token ahead and restores it. For "P1 = P(1);"
        // the second token is EQUAL, so the result is true.
        int p = pos, k = kind, b = begin, e = end, l = last;
        next();
        boolean result = kind == EQUAL || kind == BECOMES;
        pos = p; kind = k; begin = b; end = e; last = l;
        return result;
    }

    /**
     * The text up to one of the stop tokens outside brackets. The stop token is not consumed.
     */
    private String until(int stop1, int stop2) {
        int from = begin, depth = 0;
        // A stop token inside (), {} or [] does not stop the loop. For until(CLOSE, CLOSE) on "int
        // a[(N)])", the ")" after N is at depth 2 and the final ")" at depth 0 stops it.
        while (kind != EOF && (depth > 0 || (kind != stop1 && kind != stop2))) {
            if (kind == OPEN || kind == OPBRACE || kind == OPBR)
                depth++;
            else if (kind == CLOSE || kind == CLBRACE || kind == CLBR)
                depth--;
            next();
        }
        // Empty when no token was consumed. Otherwise the text runs from the first token to the
        // end of the last consumed one, so whitespace before the stop token is left out.
        return begin == from ? "" : text.substring(from, last);
    }

    private void statement() throws IOException {
        // Skips one statement and its semicolon; EOF before a semicolon throws.
        until(SEMICOLON, SEMICOLON);
        expect(SEMICOLON);
    }

    private static void setLabel(Element element, String key, String value, int x, int y) {
        // The label gets its absolute position as sub-properties "x" and "y".
        Property label = element.setProperty(key, value);
        label.setProperty("x", x);
        label.setProperty("y", y);
    }

    /**
     * Comments before a statement go with it; the text from "system" on is the system line.
     */
    public Document parse(Element prototype) throws IOException {
        Document document = new Document(prototype);
        StringBuilder declaration = new StringBuilder(), instantiation = new StringBuilder();
        // mark is where the text not yet assigned begins, so comments before a statement go with
        // it.
        int mark = 0;
        while (kind != EOF && kind != SYSTEM) {
            if (kind == PROCESS) {
                declaration.append(text, mark, begin);
                document.insert(document.getLast(), readProcess(document));
            } else {
                // The choice is made before statement consumes the tokens.
                StringBuilder part = isInstantiation() ? instantiation : declaration;
                statement();
                part.append(text, mark, last);
            }
            // After a process, last is its closing brace; after a statement, its semicolon.
            mark = last;
        }
        if (kind == SYSTEM)
            document.setProperty("system", text.substring(mark).trim());
        else
            declaration.append(text, mark, text.length());
        if (declaration.toString().trim().length() > 0)
            document.setProperty("declaration", declaration.toString().trim());
        if (instantiation.toString().trim().length() > 0)
            document.setProperty("instantiation", instantiation.toString().trim());
        return document;
    }

    private Template readProcess(Document document) throws IOException {
        Template template = document.createTemplate();
        Map<String, Location> locations = new HashMap<String, Location>();
        StringBuilder declaration = new StringBuilder();
        expect(PROCESS);
        template.setProperty("name", id());
        if (kind == OPEN) {
            next();
            template.setProperty("parameter", until(CLOSE, CLOSE));
            expect(CLOSE);
        }
        expect(OPBRACE);
        // The mark starts after "{", so the brace is not part of the declaration.
        int mark = last;
        while (kind != CLBRACE) {
            if (kind == EOF)
                throw error("'}'");
            // Other statements stay in the text between marks and so end up in the declaration.
            if (kind != STATE && kind != COMMIT && kind != URGENT && kind != INIT && kind != TRANS) {
                statement();
                continue;
            }
            // Text up to the keyword is kept; mark moves past the statement's semicolon, which
            // cuts the structure statement out.
            declaration.append(text, mark, begin);
            if (kind == STATE) {
                next();
                do {
                    String name = id();
                    Location location = template.createLocation();
                    // Row-major grid: the sixth location (size 5) gets x = 5 % 4 * 150 = 150 and y
                    // = 5 / 4 * 150 = 150, its name label (140, 120) and invariant (140, 165).
                    int x = locations.size() % COLUMNS * GRID, y = locations.size() / COLUMNS * GRID;
                    location.setProperty("x", x);
                    location.setProperty("y", y);
                    setLabel(location, "name", name, x - 10, y - 30);
                    // An optional "{ invariant }" may follow each state name.
                    if (kind == OPBRACE) {
                        next();
                        String invariant = until(CLBRACE, CLBRACE);
                        expect(CLBRACE);
                        if (invariant.length() > 0)
                            setLabel(location, "invariant", invariant, x - 10, y + 15);
                    }
                    // A repeated name replaces the map entry, so later refs go to the later
                    // location; both are inserted.
                    locations.put(name, location);
                    template.insert(template.getLast(), location);
                } while (comma());
            } else if (kind == COMMIT || kind == URGENT) {
                String flag = kind == COMMIT ? "committed" : "urgent";
                next();
                // Every name must be a state declared earlier in this process.
                do
                    location(locations, id()).setProperty(flag, Boolean.TRUE);
                while (comma());
            } else if (kind == INIT) {
                next();
                location(locations, id()).setProperty("init", Boolean.TRUE);
            } else {
                next();
                Location source = null;
                do {
                    // "A -> B {...}, -> C {...}" takes the second edge from A as well.
                    if (kind == ID || source == null)
                        source = location(locations, id());
                    // IMPLIES is the arrow between source and target.
                    expect(IMPLIES);
                    Location target = location(locations, id());
                    readTransition(template, source, target);
                } while (comma());
            }
            expect(SEMICOLON);
            mark = last;
        }
        // Text after the last statement up to "}" is kept too.
        declaration.append(text, mark, begin);
        expect(CLBRACE);
        if (declaration.toString().trim().length() > 0)
            template.setProperty("declaration", declaration.toString().trim());
        return template;
    }

    private Location location(Map<String, Location> locations, String name) throws IOException {
        Location location = locations.get(name);
        // Thrown without a line number.
        if (location == null)
            throw new IOException("Unknown location '" + name + "'");
        return location;
    }

    /** Reads "{ guard ...; sync ...; assign ...; }"; the labels are placed by the edge's middle. */
    private void readTransition(Template template, Location source, Location target) throws IOException {
        Edge edge = template.createEdge();
        edge.setSource(source);
        edge.setTarget(target);
        // Source (0, 0) and target (150, 0) give x = 15 and y = -30. The guard goes at y -30, the
        // synchronisation at -15 and the assignment at 0.
        int x = (source.getX() + target.getX()) / 2 - 60;
        int y = (source.getY() + target.getY()) / 2 - 30;
        expect(OPBRACE);
        while (kind != CLBRACE) {
            String key = kind == GUARD ? "guard" : kind == SYNC ? "synchronisation"
                    : kind == ASSIGN ? "assignment" : null;
            // Only guard, sync and assign may appear, each ending at ";" or at the closing brace.
            if (key == null)
                throw error("guard, sync or assign");
            next();
            String label = until(SEMICOLON, CLBRACE);
            if (kind == SEMICOLON)
                next();
            // An empty label is not stored; a repeated key overwrites the earlier one.
            if (label.length() > 0)
                setLabel(edge, key, label, x, key.equals("guard") ? y : key.equals("assignment") ? y + 30 : y + 15);
        }
        // Consumes "}"; edges are appended in the order read, among the locations.
        next();
        template.insert(template.getLast(), edge);
    }
}
