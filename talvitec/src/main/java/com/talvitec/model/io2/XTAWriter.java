/*
 * Turns a document into .xta text by visiting it. visitDocument writes the global declaration,
 * then lets each child write its own process block through visitTemplate, then writes the
 * instantiation and system lines. visitTemplate picks a unique, non-keyword identifier for each
 * location and records it in the shared names map. The commit, urgent, init and trans sections
 * look names up in that map by location identity, and so does the .ugi visitor, which therefore
 * has to run after this writer has visited the same document. Nothing reaches the stream until
 * visitDocument flushes it.
 */
package com.talvitec.model.io2;

import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Template;
import com.talvitec.model.core2.Visitor;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Writes a document in the textual .xta format. A location without a usable name gets a made-up
 * one ("_id" and a number); the .ugi writer from createUGIWriter uses the same names and leaves
 * the name label out for such a location, so reading both files gives it no name again.
 * Comments, select labels and layout are not part of the .xta text.
 */
public class XTAWriter extends AbstractVisitor implements XTAReaderConstants {

    /**
     * Wraps the caller's stream; it is flushed at the end of visitDocument but never closed here.
     */
    private Writer out;
    /** The name each location was written under. */
    private Map<Location, String> names = new IdentityHashMap<Location, String>();

    public XTAWriter(OutputStream out) {
        // Text is encoded as UTF-8 whatever the platform default is.
        this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    }

    /**
     * A missing value reads as "" and every other value is trimmed, so a label of only spaces
     * counts as absent wherever the writer tests length() > 0.
     */
    private static String text(Element element, String key) {
        Object value = element.getPropertyValue(key);
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Walks the template's child list in order and keeps those of class c; both writers rely on
     * this order, so the i-th edge here is "transition i" in the .ugi file.
     */
    private static Vector<Node> children(Template template, Class<?> c) {
        Vector<Node> nodes = new Vector<Node>();
        for (Node n = template.getFirst(); n != null; n = n.getNext())
            if (c.isInstance(n))
                nodes.add(n);
        return nodes;
    }

    /** "A, B" for the locations with the flag. */
    private String flagged(Vector<Node> locations, String flag) {
        // Needs names already filled for these locations; for example, committed A and C give "A,
        // C".
        StringBuilder b = new StringBuilder();
        for (Node n : locations)
            if (n.hasFlag(flag))
                b.append(b.length() > 0 ? ", " : "").append(names.get(n));
        return b.toString();
    }

    public void visitDocument(Document document) throws Exception {
        // Each optional section is written only when it is non-blank, but the system line is
        // always written, even when empty.
        if (text(document, "declaration").length() > 0)
            out.write(text(document, "declaration") + "\n\n");
        // accept calls back into visitTemplate for each template child.
        for (Node n = document.getFirst(); n != null; n = n.getNext())
            n.accept(this);
        if (text(document, "instantiation").length() > 0)
            out.write(text(document, "instantiation") + "\n");
        out.write(text(document, "system") + "\n");
        out.flush();
    }

    public void visitTemplate(Template template) throws Exception {
        Vector<Node> locations = children(template, Location.class);
        Vector<Node> edges = children(template, Edge.class);
        out.write("process " + text(template, "name"));
        if (text(template, "parameter").length() > 0)
            out.write("(" + text(template, "parameter") + ")");
        out.write(" {\n");
        if (text(template, "declaration").length() > 0)
            out.write(text(template, "declaration") + "\n");
        // used is fresh for each template, so two processes may share a location name; names
        // itself spans the whole document.
        Set<String> used = new HashSet<String>();
        for (Node n : locations) {
            String name = text(n, "name");
            // A name is replaced when it is not an identifier, repeats an earlier one in this
            // template, or equals a keyword in the quoted form tokenImage stores. The loop first
            // tries "_id" plus the count of names taken so far, then higher numbers until one is
            // free: with A already used, a second A tries "_id1".
            if (!name.matches("[A-Za-z_][A-Za-z0-9_]*") || used.contains(name)
                || Arrays.asList(tokenImage).contains("\"" + name + "\""))
                for (int i = used.size(); i == used.size() || used.contains(name); i++)
                    name = "_id" + i;
            used.add(name);
            names.put((Location) n, name);
        }
        // The first location gets the "state" heading and each later one a comma, giving e.g.
        // "state\n    A { x<=5 },\n    B".
        String separator = "state\n    ";
        for (Node n : locations) {
            String invariant = text(n, "invariant");
            out.write(separator + names.get(n) + (invariant.length() > 0 ? " { " + invariant + " }" : ""));
            separator = ",\n    ";
        }
        // A template without locations gets no state section at all, not an empty one.
        if (locations.size() > 0)
            out.write(";\n");
        if (flagged(locations, "committed").length() > 0)
            out.write("commit " + flagged(locations, "committed") + ";\n");
        if (flagged(locations, "urgent").length() > 0)
            out.write("urgent " + flagged(locations, "urgent") + ";\n");
        // Only the first location flagged init is written; with none there is no init line.
        for (Node n : locations)
            if (n.hasFlag("init")) {
                out.write("init " + names.get(n) + ";\n");
                break;
            }
        separator = "trans\n    ";
        for (Node n : edges) {
            Edge edge = (Edge) n;
            // Endpoints are printed under the names chosen above, e.g. "A -> B { guard x>=2; sync
            // go!; assign x=0; }". Labels always come in this order, and each is left out when
            // blank.
            out.write(separator + names.get(edge.getSource()) + " -> " + names.get(edge.getTarget()) + " { ");
            if (text(edge, "guard").length() > 0)
                out.write("guard " + text(edge, "guard") + "; ");
            if (text(edge, "synchronisation").length() > 0)
                out.write("sync " + text(edge, "synchronisation") + "; ");
            if (text(edge, "assignment").length() > 0)
                out.write("assign " + text(edge, "assignment") + "; ");
            out.write("}");
            separator = ",\n    ";
        }
        if (edges.size() > 0)
            out.write(";\n");
        out.write("}\n\n");
    }

    /**
     * The writer of the .ugi layout file, one line per template, location and transition:
     * "process P", "location A x y" and "transition i" (the i-th transition of the template),
     * each followed by "label x y" for its labels, "color #rrggbb" and "nail x y" entries.
     */
    public Visitor createUGIWriter(OutputStream gfx) {
        // Encoded as UTF-8 like the .xta text, and only flushed, never closed.
        final Writer ugi = new OutputStreamWriter(gfx, StandardCharsets.UTF_8);
        return new AbstractVisitor() {
            // For each non-blank key, writes " key x y" from the label element's own x and y. It
            // then writes the colour only when isPropertyLocal reports it set on this element; red
            // gives " color #ff0000".
            private void labels(Element element, String... keys) throws IOException {
                for (String key : keys)
                    if (text(element, key).length() > 0) {
                        Element label = element.getProperty(key);
                        ugi.write(" " + key + " " + label.getPropertyValue("x") + " " + label.getPropertyValue("y"));
                    }
                Color c = element.isPropertyLocal("color") ? (Color) element.getPropertyValue("color") : null;
                if (c != null)
                    ugi.write(String.format(" color #%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue()));
            }

            public void visitDocument(Document document) throws Exception {
                for (Node n = document.getFirst(); n != null; n = n.getNext())
                    n.accept(this);
                ugi.flush();
            }

            public void visitTemplate(Template template) throws Exception {
                ugi.write("process " + text(template, "name") + "\n");
                for (Node n : children(template, Location.class)) {
                    // names must already hold n, so the .xta pass has to have visited this
                    // template first.
                    ugi.write("location " + names.get(n) + " " + n.getX() + " " + n.getY());
                    // The name label is left out where the name was made up.
                    labels(n, names.get(n).equals(text(n, "name")) ? "name" : "", "invariant");
                    ugi.write("\n");
                }
                // Counts from 0 over the edges in the same order as the .xta trans section, so
                // "transition i" is the i-th edge listed there.
                int i = 0;
                for (Node n : children(template, Edge.class)) {
                    ugi.write("transition " + i++);
                    labels(n, "guard", "synchronisation", "assignment");
                    // Nails are the edge's child nodes, written in list order.
                    for (Node nail = n.getFirst(); nail != null; nail = nail.getNext())
                        ugi.write(" nail " + nail.getX() + " " + nail.getY());
                    ugi.write("\n");
                }
            }
        };
    }
}
