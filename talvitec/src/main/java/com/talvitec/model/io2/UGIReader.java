package com.talvitec.model.io2;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Template;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Applies a .ugi layout file, as XTAWriter.createUGIWriter writes it, to a document read by
 * XTAReader. Templates are found by name, locations by the name they have in the .xta file and
 * transitions by their number; lines naming nothing in the document are passed over.
 */
public class UGIReader {

    private BufferedReader in;

    public UGIReader(InputStream stream) {
        in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    private static Node find(Node parent, Class<?> c, String name, int index) {
        for (Node n = parent.getFirst(); n != null; n = n.getNext())
            if (c.isInstance(n) && (name == null ? index-- == 0 : name.equals(n.getPropertyValue("name"))))
                return n;
        return null;
    }

    public void parse(Document document) throws IOException {
        Template template = null;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("process")) {
                template = (Template) find(document, Template.class, w[1], 0);
            } else if (template != null && w[0].equals("location")) {
                Node location = find(template, Location.class, w[1], 0);
                if (location != null) {
                    setPosition(location, w[2], w[3]);
                    // A location written without its name label had a made-up name.
                    if (!apply(location, w, 4))
                        location.setProperty("name", null);
                }
            } else if (template != null && w[0].equals("transition")) {
                Node edge = find(template, Edge.class, null, Integer.parseInt(w[1]));
                if (edge != null)
                    apply(edge, w, 2);
            }
        }
    }

    /**
     * The "label x y", "color #rrggbb" and "nail x y" entries from w[i] on. Tells whether there
     * was a name label.
     */
    private boolean apply(Node node, String[] w, int i) {
        boolean named = false;
        while (i < w.length) {
            if (w[i].equals("color")) {
                node.setProperty("color", Color.decode(w[i + 1]));
                i += 2;
                continue;
            }
            if (w[i].equals("nail")) {
                Nail nail = ((Edge) node).createNail();
                setPosition(nail, w[i + 1], w[i + 2]);
                node.insert(node.getLast(), nail);
            } else if (node.isPropertyLocal(w[i])) {
                setPosition(node.getLocalProperty(w[i]), w[i + 1], w[i + 2]);
            }
            named |= w[i].equals("name");
            i += 3;
        }
        return named;
    }

    private static void setPosition(Element element, String x, String y) {
        element.setProperty("x", Integer.valueOf(x));
        element.setProperty("y", Integer.valueOf(y));
    }
}
