/*
 * Builds a document from a StAX stream in one forward pass. parse checks that the root is nta and
 * hands each template to readTemplate, which reads locations and transitions through readChildren.
 * Location ids are mapped per template so that source, target and init refs resolve, and an
 * unknown ref ends the read with an exception. Each read method leaves the cursor on the end tag
 * of the element it handled, through getElementText or skip, so the enclosing loop can go on with
 * nextTag.
 */
package com.talvitec.model.io2;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;

import java.awt.Color;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the XML format that XMLWriter writes into a new document. Elements it does not know are
 * skipped.
 */
public class XMLReader {

    private XMLStreamReader in;

    /** Location ids of the template being read. */
    private Map<String, Location> ids = new HashMap<String, Location>();

    public XMLReader(InputStream stream) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // With DTD support off, the stream reader does not process DTDs.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        in = factory.createXMLStreamReader(stream);
    }

    public Document parse(Element prototype) throws XMLStreamException {
        Document document = new Document(prototype);
        // Passes over the prolog, such as the XML declaration and comments, to reach the root
        // start tag.
        while (in.next() != XMLStreamConstants.START_ELEMENT)
            ;
        if (!in.getLocalName().equals("nta"))
            throw new XMLStreamException("Not a system: " + in.getLocalName(), in.getLocation());
        // nextTag skips whitespace and comments and throws on any other text; the loop ends at the
        // closing nta tag.
        while (in.nextTag() == XMLStreamConstants.START_ELEMENT) {
            String tag = in.getLocalName();
            if (tag.equals("template")) {
                Template template = document.createTemplate();
                readTemplate(template);
                // Appending after the current last child keeps templates in file order.
                document.insert(document.getLast(), template);
            } else if (tag.equals("declaration") || tag.equals("instantiation")
                       || tag.equals("system")) {
                readText(document, tag);
            } else {
                skip();
            }
        }
        return document;
    }

    private void readTemplate(Template template) throws XMLStreamException {
        // Ids resolve only within one template, so the same id in two templates does not clash.
        ids.clear();
        while (in.nextTag() == XMLStreamConstants.START_ELEMENT) {
            String tag = in.getLocalName();
            if (tag.equals("location")) {
                Location location = template.createLocation();
                // The id is mapped before the children are read; a repeated id replaces the
                // earlier mapping for later refs.
                ids.put(in.getAttributeValue(null, "id"), location);
                // Attributes can be read only while the cursor is on the start tag, so position
                // and colour come before readChildren moves on.
                readPosition(location);
                readChildren(location);
                template.insert(template.getLast(), location);
            } else if (tag.equals("init")) {
                // The ref must name a location already read, so an init written before its
                // location throws "Unknown location".
                location(in.getAttributeValue(null, "ref")).setProperty("init", Boolean.TRUE);
                skip();
            } else if (tag.equals("transition")) {
                Edge edge = template.createEdge();
                // The colour is read first for the same reason: the transition's attributes are
                // lost once its children are read.
                readColor(edge);
                readChildren(edge);
                template.insert(template.getLast(), edge);
            } else if (tag.equals("name") || tag.equals("parameter") || tag.equals("declaration")) {
                readText(template, tag);
            } else {
                skip();
            }
        }
    }

    /** The children of a location or a transition. */
    private void readChildren(Node node) throws XMLStreamException {
        while (in.nextTag() == XMLStreamConstants.START_ELEMENT) {
            String tag = in.getLocalName();
            if (tag.equals("name")) {
                readText(node, tag);
            } else if (tag.equals("label")) {
                // The kind attribute becomes the property key, e.g. kind="guard" sets the "guard"
                // property.
                readText(node, in.getAttributeValue(null, "kind"));
            } else if (tag.equals("urgent") || tag.equals("committed")) {
                node.setProperty(tag, Boolean.TRUE);
                skip();
            } else if (tag.equals("source")) {
                ((Edge) node).setSource(location(in.getAttributeValue(null, "ref")));
                // The ref is resolved first, then skip moves to the end tag. A transition can only
                // refer to locations written before it, as XMLWriter orders them.
                skip();
            } else if (tag.equals("target")) {
                ((Edge) node).setTarget(location(in.getAttributeValue(null, "ref")));
                skip();
            } else if (tag.equals("nail")) {
                Nail nail = ((Edge) node).createNail();
                readPosition(nail);
                // Nails are appended, so they keep the order they have in the file.
                node.insert(node.getLast(), nail);
                // The nail's attributes are read before skip leaves its start tag.
                skip();
            } else {
                skip();
            }
        }
    }

    private Location location(String id) throws XMLStreamException {
        Location location = ids.get(id);
        if (location == null)
            throw new XMLStreamException("Unknown location " + id, in.getLocation());
        return location;
    }

    /** Sets a property to the element's text, with the position the tag carries. */
    private void readText(Element element, String key) throws XMLStreamException {
        // x and y are taken first, because getElementText leaves the cursor on the end tag.
        String x = in.getAttributeValue(null, "x");
        String y = in.getAttributeValue(null, "y");
        Property p = element.setProperty(key, in.getElementText());
        // A position is set only when both coordinates are present.
        if (x != null && y != null)
            setPosition(p, x, y);
    }

    private void readPosition(Element element) throws XMLStreamException {
        String x = in.getAttributeValue(null, "x");
        String y = in.getAttributeValue(null, "y");
        if (x != null && y != null)
            setPosition(element, x, y);
        readColor(element);
    }

    private void setPosition(Element element, String x, String y) throws XMLStreamException {
        try {
            // Trimming accepts values like " 12 "; anything that is not an integer becomes an
            // XMLStreamException carrying the stream location.
            element.setProperty("x", Integer.valueOf(x.trim()));
            element.setProperty("y", Integer.valueOf(y.trim()));
        } catch (NumberFormatException e) {
            throw new XMLStreamException("Bad coordinate: " + e.getMessage(), in.getLocation());
        }
    }

    private void readColor(Element element) throws XMLStreamException {
        String color = in.getAttributeValue(null, "color");
        try {
            if (color != null)
                element.setProperty("color", Color.decode(color));
        } catch (NumberFormatException e) {
            // Color.decode accepts forms such as "#ff0000".
            throw new XMLStreamException("Bad colour: " + color, in.getLocation());
        }
    }

    /** Skips the rest of the current element. */
    private void skip() throws XMLStreamException {
        // depth counts the current start tag as 1. From <a> in <a><b/></a>: START b gives 2, END b
        // gives 1 and END a gives 0, so the cursor stops on a's end tag.
        for (int depth = 1; depth > 0; ) {
            int event = in.next();
            if (event == XMLStreamConstants.START_ELEMENT)
                depth++;
            else if (event == XMLStreamConstants.END_ELEMENT)
                depth--;
        }
    }
}
