package com.talvitec.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Builds Swing components from an XML layout on the class path and hands them to the fields of
 * an owner object. The root element stands for the container the layout is put into; every
 * element below it is a component, named by its class: a simple name is taken from javax.swing
 * (JPanel, JList, JButton, ...), a dotted name is a full class name. Attributes:
 * <ul>
 * <li>name: the owner field (of its class or a super class, of any visibility) that gets the
 * component;</li>
 * <li>action: the owner field holding the Action of a button;</li>
 * <li>layout: "border", "flow" or "grid R C" (rows and columns);</li>
 * <li>constraints: the place in a parent with a border layout, e.g. "North" or "Center";</li>
 * <li>title: a titled border (the title of a window);</li>
 * <li>any other: a bean property set from a String, int, double or boolean text, e.g.
 * text="Query", rows="3", editable="false".</li>
 * </ul>
 * The child of a JScrollPane becomes its view; the children of a JSplitPane take the constraints
 * "left" and "right" or "top" and "bottom".
 */
public class LayoutBuilder {
    private Object owner;

    public LayoutBuilder(Object owner) {
        this.owner = owner;
    }

    /** Builds the layout's components into the target. */
    public void insert(String layout, Container target) {
        try {
            InputStream in = LayoutBuilder.class.getClassLoader().getResourceAsStream(layout);
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(in).getDocumentElement();
                configure(target, root);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot build the layout " + layout, e);
        }
    }

    /** Builds the layout into a new panel and returns it. */
    public Component render(String layout) {
        JPanel panel = new JPanel();
        insert(layout, panel);
        return panel;
    }

    private void configure(Container c, Element element) throws Exception {
        String action = element.getAttribute("action");
        if (action.length() > 0) {
            ((AbstractButton) c).setAction((Action) findField(action).get(owner));
        }
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            String name = attr.getName(), value = attr.getValue();
            if (name.equals("layout")) {
                String[] words = value.split(" ");
                c.setLayout(words[0].equals("border") ? new BorderLayout()
                        : words[0].equals("flow") ? new FlowLayout()
                        : new GridLayout(Integer.parseInt(words[1]), Integer.parseInt(words[2])));
            } else if (name.equals("title") && c instanceof JComponent) {
                ((JComponent) c).setBorder(BorderFactory.createTitledBorder(value));
            } else if (name.equals("name")) {
                c.setName(value);
                findField(value).set(owner, c);
            } else if (!name.equals("action") && !name.equals("constraints")) {
                setProperty(c, name, value);
            }
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element) n;
                String type = child.getTagName();
                Container component = (Container) Class.forName(
                        type.indexOf('.') < 0 ? "javax.swing." + type : type)
                        .getDeclaredConstructor().newInstance();
                configure(component, child);
                if (c instanceof JScrollPane) {
                    ((JScrollPane) c).setViewportView(component);
                } else {
                    String constraints = child.getAttribute("constraints");
                    c.add(component, constraints.length() > 0 ? constraints : null);
                }
            }
        }
    }

    /** The owner's field of that name, in its class or a super class. */
    private Field findField(String name) throws NoSuchFieldException {
        for (Class cls = owner.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the bean setter for the property, trying String, int, double, boolean in turn. */
    private static void setProperty(Object bean, String property, String value) throws Exception {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        Object[] args = { value, parse(Integer.class, value), parse(Double.class, value),
                value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : null };
        Class[] types = { String.class, int.class, double.class, boolean.class };
        for (int i = 0; i < types.length; i++) {
            try {
                if (args[i] != null) {
                    bean.getClass().getMethod(setter, types[i]).invoke(bean, args[i]);
                    return;
                }
            } catch (NoSuchMethodException e) {
            }
        }
        throw new NoSuchMethodException(setter + "(" + value + ")");
    }

    /** The number in the text, or null. */
    private static Object parse(Class type, String value) {
        try {
            return type.getMethod("valueOf", String.class).invoke(null, value);
        } catch (Exception e) {
            return null;
        }
    }
}
