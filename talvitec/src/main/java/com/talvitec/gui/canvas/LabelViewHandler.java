/*
 * Draws text labels that belong to model elements built from one prototype, keeps them in step
 * with the model, and sizes and hit-tests them. populate walks a template and adds the named local
 * property of each element whose prototype matches. register attaches listeners so that later
 * insertions, removals, text edits and changes to x, y or errors add, remove or update entries.
 * draw paints the text one line at a time and red-underlines parse error ranges when an errors
 * vector is present. registerBounds and isTouching measure the same lines with font metrics from
 * the view's Graphics. Subclasses can replace getText, getErrors and getPrefixLength.
 */
package com.talvitec.gui.canvas;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;
import com.talvitec.syntax.core.ParseError;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.Vector;

public class LabelViewHandler extends AbstractViewHandler {
    /**
     * prototypeName is the key looked up on a template to find the prototype, and propertyName
     * names the local property of each instance that holds the label text.
     */
    protected String prototypeName;
    protected String propertyName;
    /**
     * Order value passed as the first argument to hoverRelated, together with the label's owning
     * element, when the label's hover changes.
     */
    protected int parent;

    @Override
    protected void add(Element property) {
        // Labels with no property or with empty text never get a registry entry. A non-Property
        // element would fail the cast.
        if (property != null && getText((Property) property).length() > 0) {
            super.add(property);
        }
    }

    public LabelViewHandler(int anOrder, String prototypeName, String propertyName, int aParent) {
        super(anOrder);
        this.prototypeName = prototypeName;
        this.propertyName = propertyName;
        parent = aParent;
    }

    public void populate(Template template) {
        // The prototype is fetched once and then compared by identity, so only elements whose
        // getPrototype() is exactly that object contribute a label.
        final Element prototype = (Element) template.getPropertyValue(prototypeName);
        template.acceptSafe(new AbstractVisitor() {
            @Override
            public void visitElement(Element e) {
                if (e.getPrototype() == prototype) {
                    add(e.getLocalProperty(propertyName));
                }
            }
        });
    }

    @Override
    public void register(Element template) {
        // Listeners go on the prototype and on its label property, not on each instance.
        // unregister must remove exactly the same set, or stale listeners stay attached.
        Element prototype = (Element) template.getPropertyValue(prototypeName);
        prototype.addListener(elementListener);
        Property property = prototype.getProperty(propertyName);
        property.addListener(labelListener);
        property.getProperty("x").addListener(positionListener);
        property.getProperty("y").addListener(positionListener);
        property.getProperty("errors").addListener(positionListener);
    }

    @Override
    public void unregister(Element template) {
        Element prototype = (Element) template.getPropertyValue(prototypeName);
        prototype.removeListener(elementListener);
        Property property = prototype.getProperty(propertyName);
        property.removeListener(labelListener);
        property.getProperty("x").removeListener(positionListener);
        property.getProperty("y").removeListener(positionListener);
        property.getProperty("errors").removeListener(positionListener);
    }

    protected EventListener elementListener = new AbstractEventListener() {
        @Override
        public void afterInsertion(Node parent, Node element) {
            // Runs after insertion and before removal, so the element's local label property can
            // still be reached in both cases.
            add(element.getLocalProperty(propertyName));
        }

        @Override
        public void beforeRemoval(Node parent, Node element) {
            remove(element.getLocalProperty(propertyName));
        }
    };

    protected EventListener labelListener = new AbstractEventListener() {
        @Override
        public void propertyChanged(Property source, String property, Object old, Object value) {
            // A null old value means the label was just set, so it is added. A null new value
            // means it was cleared, so it is removed. Any other change re-lays out the existing
            // entry.
            if (old == null) {
                add(source);
            } else if (value == null) {
                remove(source);
            } else {
                update(source);
            }
        }
    };

    protected EventListener positionListener = new AbstractEventListener() {
        @Override
        public void propertyChanged(Property source, String property, Object old, Object value) {
            // The source is the x, y or errors sub-property, and its parent is the label property
            // whose entry must be updated.
            update((Property) source.getParent());
        }
    };

    @Override
    public void draw(TemplateViewRegistry registry, int index, Graphics2D g) {
        Property label = (Property) registry.getElement(index);
        Vector errors = getErrors(label);
        String s = getText(label);
        int x = getPosX(label);
        int y = getPosY(label);
        int newline = s.indexOf('\n');
        Font font = getFont(label);
        // The drawing colour is resolved through the registry for this index, starting from the
        // label's own colour.
        Color col = getColor(registry, index, getColor(label));
        // The ascent serves as both the line height and the baseline offset, so (x, y) is the
        // top-left corner of the text.
        int ascent = getMetrics(label).getAscent();
        if (errors != null) {
            // Error positions are relative to the text after the prefix, so they are shifted by
            // the prefix length. The base class uses 0.
            int prefix = getPrefixLength(label);
            AttributedString as = new AttributedString(s);
            as.addAttribute(TextAttribute.FOREGROUND, col);
            as.addAttribute(TextAttribute.FONT, font);
            for (Object object : errors) {
                ParseError pe = (ParseError) object;
                // For example, with text "a+" (length 2) and an error from 2 to 2, from becomes 1
                // and to stays 2, so "+" is marked. An error from 0 to 0 becomes 0 to 1.
                int from = prefix + pe.begin();
                int to = prefix + pe.end();
                // An error starting at the very end of the text marks the last character, and a
                // zero-width error is widened to one character so it stays visible.
                if (from == s.length()) {
                    from = s.length() - 1;
                } else if (from == to) {
                    to++;
                }
                as.addAttribute(TextAttribute.FOREGROUND, Color.red, from, to);
                as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, from, to);
            }
            int i = 0;
            // Each line is drawn as a sub-range of the same attributed string, so error colouring
            // and underlines stay aligned with the original offsets. Empty lines draw nothing but
            // still move y down by one ascent.
            for (; newline > -1; newline = s.indexOf('\n', i)) {
                if (newline > i) {
                    g.drawString(as.getIterator(null, i, newline), x, y + ascent);
                }
                y += ascent;
                i = newline + 1;
            }
            // Draws the text after the last newline, or the whole string when there is no newline.
            if (s.length() > i) {
                g.drawString(as.getIterator(null, i, s.length()), x, y + ascent);
            }
        } else {
            // With no errors, the Graphics font and colour are set once and plain substrings are
            // drawn.
            g.setFont(font);
            g.setColor(col);
            int i = 0;
            for (; newline > -1; newline = s.indexOf('\n', i)) {
                g.drawString(s.substring(i, newline), x, y + ascent);
                y += ascent;
                i = newline + 1;
            }
            // For single-line text, i is still 0, so the whole string is drawn without taking a
            // substring.
            g.drawString(i > 0 ? s.substring(i) : s, x, y + ascent);
        }
    }

    @Override
    public boolean isTouching(TemplateViewRegistry registry, int index, double x, double y) {
        Property label = (Property) registry.getElement(index);
        String s = getText(label);
        int newline = s.indexOf('\n');
        if (newline == -1) {
            return true;
        }
        FontMetrics metrics = getMetrics(label);
        int ascent = metrics.getAscent();
        Graphics g = view.getGraphics();
        int i = 0;
        x -= getPosX(label);
        y -= getPosY(label);
        // Coordinates are made relative to the label. Lines are checked from top to bottom, and y
        // shifts up by one ascent per line. A line matches when y is at or above its lower edge
        // and x is within that line's measured width. After the loop, only x is checked against
        // the last line.
        for (; newline > -1; i = newline + 1, newline = s.indexOf('\n', i)) {
            if (y <= ascent && x <= metrics.getStringBounds(s, i, newline, g).getWidth()) {
                return true;
            }
            y -= ascent;
        }
        return x < metrics.getStringBounds(s, i, s.length(), g).getWidth();
    }

    @Override
    public void setHover(TemplateViewRegistry registry, int index, boolean hover) {
        Property element = (Property) registry.getElement(index);
        // Hovering a label also hovers its owning element in the handler identified by parent.
        hoverRelated(parent, element.getParent(), hover);
        registry.setHover(index, hover);
        view.repaint(index);
    }

    @Override
    protected void registerBounds(TemplateViewRegistry registry, Element element, int index) {
        Property property = (Property) element;
        String s = getText(property);
        FontMetrics metrics = getMetrics(property);
        int ascent = metrics.getAscent();
        double width = 0.0;
        double height = 0.0;
        Graphics g = view.getGraphics();
        int i = 0;
        // Each line break adds one ascent to the height and lets its line compete for the widest
        // width.
        for (int j = s.indexOf('\n'); j > -1; i = j + 1, j = s.indexOf('\n', i)) {
            Rectangle2D b = metrics.getStringBounds(s, i, j, g);
            width = Math.max(width, b.getWidth());
            height += ascent;
        }
        // The last line adds its full string height. For example, "ab\ncd" with ascent 12 and line
        // height 15 gives a height of 27, and a widest line of 100 gives a width of 103.
        Rectangle2D b = metrics.getStringBounds(s, i, s.length(), g);
        width = Math.max(width, b.getWidth());
        width *= 1.03;// add small extra space
        height += b.getHeight();
        int x = getPosX(element);
        int y = getPosY(element);
        registry.setBounds(index, x, y, x + width, y + height);
    }

    protected FontMetrics getMetrics(Property label) {
        // Fetches Graphics from the view on each call, so the metrics follow the view's current
        // rendering context.
        return view.getGraphics().getFontMetrics(getFont(label));
    }

    /**
     * Font, colour and errors are read from sub-properties of the label property itself.
     */
    public Font getFont(Property label) {
        return (Font) label.getPropertyValue("font");
    }

    public Color getColor(Property label) {
        return (Color) label.getPropertyValue("color");
    }

    public String getText(Property label) {
        return (String) label.getValue();
    }

    public Vector getErrors(Property label) {
        // draw casts each entry of this vector to ParseError.
        return (Vector) label.getPropertyValue("errors");
    }

    /**
     * Offset added to every error position in draw.
     */
    public int getPrefixLength(Property label) {
        return 0;
    }
}
