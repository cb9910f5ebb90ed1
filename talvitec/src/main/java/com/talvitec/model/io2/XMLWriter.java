package com.talvitec.model.io2;

import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Writes a document in the program's XML format: nta with declaration, template (name,
 * parameter, declaration, location, init, transition), instantiation and system. Locations and
 * transitions are written in child order, which is the order the engine numbers them by. Only
 * characters up to 126 are written as they are, so the text is the same in every charset. The
 * writer is flushed but never closed.
 */
public class XMLWriter extends AbstractVisitor {

    /** Label kinds in the order they are written. */
    private static final String[] LABELS = { "invariant", "guard", "synchronisation",
            "assignment", "select", "comments" };

    private Writer out;
    private Map<Location, String> ids = new IdentityHashMap<Location, String>();

    public XMLWriter(OutputStream out) {
        this(new OutputStreamWriter(out));
    }

    public XMLWriter(Writer out) {
        this.out = out;
    }

    /**
     * Escapes markup and every character outside printable ASCII. A line holding only "." would
     * end the body sent to the engine, so such a dot is written as a reference.
     */
    private String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c == '&') b.append("&amp;");
            else if (c == '"') b.append("&quot;");
            else if (c == '.' && i > 0 && s.charAt(i - 1) == '\n'
                     && (i + 1 == s.length() || s.charAt(i + 1) == '\n'))
                b.append("&#46;");
            else if ((c < ' ' && c != '\n' && c != '\t') || c > 126)
                b.append("&#").append((int) c).append(';');
            else
                b.append(c);
        }
        return b.toString();
    }

    private String position(Element e) {
        Object x = e.getPropertyValue("x");
        Object y = e.getPropertyValue("y");
        return x == null || y == null ? "" : " x=\"" + x + "\" y=\"" + y + "\"";
    }

    private String color(Element e) {
        Color c = e.isPropertyLocal("color") ? (Color) e.getPropertyValue("color") : null;
        return c == null ? "" : String.format(" color=\"#%02x%02x%02x\"", c.getRed(), c.getGreen(), c.getBlue());
    }

    /** Writes a local property as a text element; the tag may carry attributes, e.g. a kind. */
    private void text(String indent, Element e, String key, String tag) throws IOException {
        Property p = e.getLocalProperty(key);
        if (p == null)
            return;
        String name = tag.indexOf(' ') < 0 ? tag : tag.substring(0, tag.indexOf(' '));
        out.write(indent + "<" + tag + position(p) + ">"
                  + escape(p.getValue() == null ? "" : p.getValue().toString()) + "</" + name + ">\n");
    }

    private void labels(String indent, Element e) throws IOException {
        for (String kind : LABELS)
            text(indent, e, kind, "label kind=\"" + kind + "\"");
    }

    public void visitDocument(Document document) throws Exception {
        out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<nta>\n");
        text("  ", document, "declaration", "declaration");
        for (Node n = document.getFirst(); n != null; n = n.getNext())
            n.accept(this);
        text("  ", document, "instantiation", "instantiation");
        text("  ", document, "system", "system");
        out.write("</nta>\n");
        out.flush();
    }

    /** Locations come first, then the initial one, then the transitions, each in child order. */
    public void visitTemplate(Template template) throws Exception {
        out.write("  <template>\n");
        text("    ", template, "name", "name");
        text("    ", template, "parameter", "parameter");
        text("    ", template, "declaration", "declaration");
        Location init = null;
        for (Node n = template.getFirst(); n != null; n = n.getNext())
            if (n instanceof Location) {
                ids.put((Location) n, "id" + ids.size());
                if (init == null && n.hasFlag("init"))
                    init = (Location) n;
                n.accept(this);
            }
        if (init != null)
            out.write("    <init ref=\"" + ids.get(init) + "\"/>\n");
        for (Node n = template.getFirst(); n != null; n = n.getNext())
            if (n instanceof Edge)
                n.accept(this);
        out.write("  </template>\n");
        out.flush();
    }

    public void visitLocation(Location location) throws Exception {
        out.write("    <location id=\"" + ids.get(location) + "\"" + position(location)
                  + color(location) + ">\n");
        text("      ", location, "name", "name");
        labels("      ", location);
        if (location.hasFlag("urgent"))
            out.write("      <urgent/>\n");
        if (location.hasFlag("committed"))
            out.write("      <committed/>\n");
        out.write("    </location>\n");
    }

    public void visitEdge(Edge edge) throws Exception {
        out.write("    <transition" + color(edge) + ">\n");
        if (edge.getSource() != null)
            out.write("      <source ref=\"" + ids.get(edge.getSource()) + "\"/>\n");
        if (edge.getTarget() != null)
            out.write("      <target ref=\"" + ids.get(edge.getTarget()) + "\"/>\n");
        labels("      ", edge);
        for (Node n = edge.getFirst(); n != null; n = n.getNext())
            n.accept(this);
        out.write("    </transition>\n");
    }

    public void visitNail(Nail nail) throws Exception {
        out.write("      <nail" + position(nail) + "/>\n");
    }
}
