/*
 * Holds the canvas's shared drawing settings (sizes, colours, fonts and grid constants) as public
 * static fields read by the view handlers. When the class is first initialised, its static block
 * passes the class itself with the key "graphics" to TalvitecOptions.loadOptionsInto, and
 * saveOptions passes it to getOptionsFrom. The non-final fields can be reassigned at run time,
 * while the three grid constants cannot.
 */
package com.talvitec.gui.canvas;

import com.talvitec.gui.TalvitecOptions;

import java.awt.Color;
import java.awt.Font;

public abstract class GraphicsElement
{
	public static int STATE_RADIUS = 12;
	/**
	 * Integer division gives 12/2-1 = 5. These are computed once from the initial STATE_RADIUS,
	 * because field initialisers run in text order before the later static block, so a
	 * STATE_RADIUS changed there does not change them.
	 */
	public static int STATE_COMMIT_RADIUS = STATE_RADIUS/2-1;
	public static int STATE_URGENT_RADIUS = STATE_RADIUS/2-1;
	public static int STATE_INIT_RADIUS = 8;
	public static int ARROW_LENGTH = 10;
	public static double ARROW_ANGLE = 0.2617993877991494;	//Math.PI/12;
	public static int TRANS_TOUCH_DISTANCE = 3;
	public static int NAIL_RADIUS = 5;
	public static Color PROCESS_OUTLINE_COL = new Color(100, 100, 100);
	public static Color PROCESS_FILL_COL = new Color(255, 255, 255);
	public static Color STATE_OUTLINE_COL = Color.black;
	public static Color STATE_INIT_OUTLINE_COL = Color.black;
	public static Color STATE_FILL_COL = new Color(165, 175, 205);
	public static Color TRANS_COL = Color.black;
	public static Color NAIL_FILL_COL = new Color(165, 175, 205);
	public static Color NAIL_COL = Color.black;
	public static Color AREA_SELECT_COL = Color.green;
	public static Color PROCESS_LABEL_COL = new Color(49, 101, 255);
	public static Color STATE_LABEL_COL = new Color(49, 101, 140);
	public static Color INVARIANT_COL = new Color(49, 101, 140);
	public static Color LABEL_COL = new Color(140, 56, 99);
	/**
	 * These three take the LABEL_COL object present at initialisation; reassigning LABEL_COL later
	 * does not change them.
	 */
	public static Color ASSIGN_COL = LABEL_COL;
	public static Color SYNC_COL = LABEL_COL;
	public static Color GUARD_COL = LABEL_COL;
	public static Color MOUSE_OVER_COL = new Color(200, 200, 50);
	public static Color MOUSE_OVER_REL_COL = new Color(196, 0, 0);
	public static Color SELECTED_COL = new Color(50, 200, 50);
	public static Color EMPH_COL = new Color(255,0,0);
	public static Color GLOBAL_DECL_COL = new Color(49, 101, 140);
	public static Color GLOBAL_PROCESSASSIGN_COL = new Color(49, 101, 140);
	public static Color GLOBAL_SYSTEM_COL = new Color(49, 101, 140);
	public static Color TEMPLATE_NAME_COL = new Color(49, 101, 140);
    public static Color TEMPLATE_PARAMLIST_COL = new Color(49, 101, 140);

	public static String FONTNAME = "Dialog";
	public static String BIGFONTNAME = "Dialog";
	/**
	 * Built from the font names as they stand before the static block runs.
	 */
	public static Font FONT = new Font(FONTNAME, Font.PLAIN, 14);
	public static Font BIGFONT = new Font(BIGFONTNAME, Font.BOLD, 18);

	public static final int GRIDCHANGE=32;
	public static final int GRIDMIN=32;
	public static final int SNAP_PER_GRID = 4;

	static {
		try {
			// Class.forName resolves this same class; if it cannot be found, a message goes to
			// standard error instead of an exception escaping class initialisation.
			TalvitecOptions.loadOptionsInto(Class.forName("com.talvitec.gui.canvas.GraphicsElement"),"graphics");
		} catch (ClassNotFoundException cnfe) {
			System.err.println("Do not obfuscate com.talvitec.gui.canvas.GraphicsElement");
		}
	}
	public static void saveOptions() {
		try {
			// A lookup failure here is silently ignored.
			TalvitecOptions.getOptionsFrom(Class.forName("com.talvitec.gui.canvas.GraphicsElement"),"graphics");
		} catch (ClassNotFoundException cnfe) {}
	}
}
