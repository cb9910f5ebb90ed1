/*
 * Copies values by reflection between one shared Properties store and the public static non-final
 * fields of other classes, keyed as prefix, a dot and the field name. The store is loaded from a
 * file in the user's home when the class loads, and saveOptions writes it back there. Booleans,
 * ints, floats, doubles, Strings and Colors are handled, colors being written as a Color constant
 * name where one matches and as '#' plus hex otherwise; failures are swallowed.
 */
package com.talvitec.gui;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TalvitecOptions
{
    public static final String RESOURCE = System.getProperty("user.home") + '/' + ".uppaalrc";

    private static Properties properties = new Properties();
    /**
     * Maps each java.awt.Color constant name to its Color, and the hex of its getRGB value without
     * alpha, as getColorName looks it up, back to that name.
     */
    private static final Map colorTable = new HashMap();

    static {
	// Add all java.awt.Color constants to the color table.
	try {
	    Field field[] = Color.class.getFields();
	    for (int i = 0; i < field.length; i++) {
		// Only Color-typed fields are taken; when two constants share a color, as red and RED do,
		// the reverse hex entry keeps whichever getFields returns last.
		if (field[i].getType().getName().equals("java.awt.Color")) {
		    try {
			Color color = (Color)field[i].get(null);
			String name = field[i].getName();
			colorTable.put(name,color);
			// Add the hex name to the table.
			colorTable.put(Integer.toHexString(
			    color.getRGB() & 0xFFFFFF
			),name);
		    } catch (Exception whatsoever) {}
		}
	    }
	    // A missing or unreadable file leaves the properties empty, since the outer catch swallows
	    // the exception.
	    try (FileInputStream in = new FileInputStream(RESOURCE)) {
		properties.load(in);
	    }
	} catch (Exception whatever) {}
    }

    /** Load all properties into a certain class */
    public static void loadOptionsInto(String cls,String prefix) {
	try {
	    Class owner = Class.forName(cls);
	    loadOptionsInto(owner,prefix);
	} catch (Throwable whatsoever) {}
    }

    /** Load all properties into a certain class */
    public static void loadOptionsInto(Class owner,String prefix) {
	loadOptionsInto(owner,prefix,properties);
    }

    /** Load the given properties, such as those of the command line, into a certain class */
    public static void loadOptionsInto(Class owner,String prefix,Properties properties) {
	Field field[] = owner.getFields();
	for (int i = 0; i < field.length; i++) {
	    Field fld = field[i];
	    String type = fld.getType().getName();
	    int modifiers = fld.getModifiers();
	    // Only public static non-final fields are set, and they are set on the class itself, hence
	    // the null target.
	    if (!Modifier.isFinal(modifiers) &&
		Modifier.isPublic(modifiers) &&
		Modifier.isStatic(modifiers))
	    {
		// Failures are caught per field so one bad value does not stop the rest; a boolean becomes
		// true only for the exact text "true", so "TRUE" or "yes" gives false.
		try {
		    String value = properties.getProperty(
			prefix + '.' + fld.getName()
		    );

		    // Ignore variables without values
		    if (value == null)
			continue;

		    // Guess type.
		    if (type.equals("boolean"))
			fld.setBoolean(null,value.equals("true"));

		    else if (type.equals("int")) try {
			fld.setInt(null,Integer.parseInt(value));
		    } catch (NumberFormatException whatsoever) {}

		    else if (type.equals("float")) try {
			fld.setFloat(null,Float.valueOf(value).floatValue());
		    } catch (NumberFormatException whatsoever) {}

		    else if (type.equals("double")) try {
			fld.setDouble(null,Double.valueOf(value).doubleValue());
		    } catch (NumberFormatException whatsoever) {}

		    else if (type.equals("java.awt.Color")) {
			// A value that is neither a known constant name nor parsable hex yields null and
			// leaves the field unchanged.
			Color color = getColor(value);
			if (color != null)
			    fld.set(null,color);
		    }

		    else if (type.equals("java.lang.String")) {
			fld.set(null,value);
		    }
		} catch (Throwable whatsoever) {}
	    }
	}
    }

    /** Load all properties from a certain class */
    public static void getOptionsFrom(String cls,String prefix) {
	try {
	    Class owner = Class.forName(cls);
	    getOptionsFrom(owner,prefix);
	} catch (Throwable whatsoever) {}
    }


    /** Load all properties from a certain class */
    public static void getOptionsFrom(Class owner,String prefix) {
	Field field[] = owner.getFields();
	for (int i = 0; i < field.length; i++) {
	    Field fld = field[i];
	    String type = fld.getType().getName();
	    int modifiers = fld.getModifiers();
	    try {
		// Reading with a null target works only for static fields; instance fields throw here and
		// are skipped by the catch, as are fields holding null.
		Object obj = fld.get(null);
		if (!Modifier.isFinal(modifiers) &&
		    Modifier.isPublic(modifiers) &&
		    Modifier.isStatic(modifiers) &&
		    obj != null)
		{
		    String name = prefix + '.' + fld.getName();

		    // Guess type.
		    if (type.equals("boolean"))
			properties.put(name,String.valueOf(fld.getBoolean(null)));

		    else if (type.equals("int"))
			properties.put(name,String.valueOf(fld.getInt(null)));

		    else if (type.equals("float"))
			properties.put(name,String.valueOf(fld.getFloat(null)));

		    else if (type.equals("double"))
			properties.put(name,String.valueOf(fld.getDouble(null)));

		    else if (type.equals("java.awt.Color"))
			properties.put(name,getColorName((Color)obj));

		    else if (type.equals("java.lang.String"))
			properties.put(name,(String)obj);
		}
	    } catch (Throwable whatsoever) {}
	}
    }
 
    public static void saveOptions() {
	try {
	    // Overwrites the file with every property held, including any loaded from it that no class
	    // ever read.
	    try (FileOutputStream out = new FileOutputStream(RESOURCE)) {
		properties.store(out,"TALVITEC configuration file.");
	    }
	} catch (IOException whatsoever) {}
    }

    private static final String avoidNames[] = new String[] {
	"main.currentDir"
    };

    public static Color getColor(String name)
    {
	if (name == null)
	    return null;
	Object color = colorTable.get(name);
	if (color != null) return (Color)color;
	int index = name.indexOf('#');
	// Everything up to and including the first '#' is dropped, so "#ff0000" becomes "ff0000",
	// which parses to 0xFF0000; a trailing '#' leaves the text whole, parsing fails and null is
	// returned.
	if (index + 1 < name.length())
	    name = name.substring(index + 1);
	try {
	    return new Color(Integer.parseInt(name,16));
	} catch (Exception whatever) {}
	return null;
    }

    public static String getColorName(Color c) {
	if (c == null)
	    return "black";
	// Masking drops the alpha byte so the key matches the table's hex entries; toHexString adds no
	// leading zeros, so an RGB of 0x0012AB that matches no constant gives "#12ab".
	String hex = Integer.toHexString(c.getRGB() & 0xFFFFFF);
	Object name = colorTable.get(hex);
	return name == null ? '#' + hex :  name.toString();
    }

    private TalvitecOptions() {}
}
