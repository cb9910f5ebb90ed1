/*
 * Exports one template as an Encapsulated PostScript drawing by visiting its elements and writing
 * PostScript text to a wrapped output stream. visitTemplate is the entry point: it writes a header
 * that defines the drawing procedures, then walks the template twice, locations first and then
 * edges, each group under its own font. It ends with showpage and a flush. Model y coordinates
 * grow downward, so every y is negated before writing, and the header's translate and half scale
 * map that onto the page. Colour and which labels appear come from Main.psOpt flags, read while
 * writing.
 */
package com.talvitec.model.io2;

import com.talvitec.gui.Main;
import com.talvitec.gui.canvas.GraphicsElement;
import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;
import com.talvitec.model.system.EmptyTranslator;
import com.talvitec.model.system.Translator;
import com.talvitec.util.FloatPoint;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class PSWriter extends AbstractVisitor {

    /**
     * Wraps the caller's stream with the platform default charset; it is flushed at the end of
     * visitTemplate and never closed here.
     */
    private Writer out;

    /**
     * Bounds of the drawing in model units; the header halves them for the bounding box because
     * all drawing is scaled by 0.5.
     */
    private Rectangle2D bnds;
    /**
     * When this has length zero, the title line omits its "of" clause.
     */
    private String filename;
    private Translator translator;
    private double smooth = 1.0;

    /**
     * Delegates with a new EmptyTranslator for label text.
     */
    public PSWriter(OutputStream out, String filename, Rectangle2D bnds) {
        this(out, filename, bnds, new EmptyTranslator());
    }

    public PSWriter(OutputStream out, String filename, Rectangle2D bnds, Translator translator) {
        this.out = new OutputStreamWriter(out);
        this.bnds = bnds;
        this.filename = filename;
        this.translator = translator;
    }

    /**
     * An absent property counts as false; a present value that is not a Boolean makes the cast
     * throw ClassCastException.
     */
    protected boolean hasFlag(Element element, String name) {
        Object val = element.getPropertyValue(name);
        return val != null && ((Boolean) val).booleanValue();
    }

    /**
     * The cast to int happens before the integer division, so with x=100, y=40, width 200, height
     * 100 the box is 45 15 155 75. The translate is 2*40+100=180, so a model y of 40 becomes
     * -40+180=140 and, after scaling, 70, just inside the top at 75.
     */
    private void generateHeader(String templateName) throws IOException {
        out.write("%!PS-Adobe-3.0 EPSF-3.0\n" +
"%%Title:   Process template '"+templateName+
           (filename.length() == 0?"'.\n":
                                   "' of "+filename+".\n")+
"%%Creator: TALVITEC toPostscript (by Sam Sample).\n"+
"%%         For more information about TALVITEC see "+
                                "http://www.modelchecker.example/.\n"+
"%%Pages: 1\n"+
"%%BoundingBox: "+(int)(bnds.getX()-10.0)/2+
              " "+(int)(bnds.getY()-10.0)/2+
              " "+(int)(bnds.getX()+bnds.getWidth()+10.0)/2+
              " "+(int)(bnds.getY()+bnds.getHeight()+10.0)/2+"\n"+
"%%EndComments\n"+
"\n"+
"% Basic coordinate transformation.\n"+
"0.5 0.5 scale\n"+
"\n"+
"% Move the origin.\n"+
"0 "+(int)(2.0*bnds.getY()+bnds.getHeight())+" translate\n"+
"\n"+
"% Size of graphical elements.\n"+
"/vertex-radius "+GraphicsElement.STATE_RADIUS+" def\n"+
"/vertex-urgent-radius "+GraphicsElement.STATE_URGENT_RADIUS+" def\n"+
"/vertex-commit-radius "+GraphicsElement.STATE_COMMIT_RADIUS+" def\n"+
"/vertex-init-radius "+GraphicsElement.STATE_INIT_RADIUS+" def\n"+
"/vertex-lw 1.2 def\n"+
"/edge-lw 0.5 def\n"+
"\n");
        // Both palettes define the same procedure names, so the vertex and label procedures below
        // work unchanged in either mode.
        if (Main.psOpt.Color)
            out.write("% Color setting of graphical elements.\n"+
    "/black { 0 0 0 setrgbcolor } def\n"+
    "/vertex-fill-col { 0.647 0.686 0.803 setrgbcolor} def\n"+
    "/vertex-ol-col { black } def\n"+
    "/urgent-ol-col { black } def\n"+
    "/commit-ol-col { black } def\n"+
    "/initial-ol-col { black } def\n"+
    "/state-name-col { 0.192 0.396 0.549 setrgbcolor } def\n"+
    "/inv-col { state-name-col } def\n"+
    "/guard-col { 0.541 0.220 0.380 setrgbcolor } def\n"+
    "/sync-col { guard-col } def\n"+
    "/assign-col { guard-col } def\n"+
    "/trans-col { black } def\n"+
    "\n");
        else
            out.write("% B&W&Grey setting of graphical elements.\n"+
    "/black { 0 0 0 setrgbcolor } def\n"+
    "/grey { .8 .8 .8 setrgbcolor } def\n"+
    "/vertex-fill-col { grey } def\n"+
    "/vertex-ol-col { black } def\n"+
    "/urgent-ol-col { black } def\n"+
    "/commit-ol-col { black } def\n"+
    "/initial-ol-col { black } def\n"+
    "/state-name-col { black } def\n"+
    "/inv-col { state-name-col } def\n"+
    "/guard-col { black } def\n"+
    "/sync-col { guard-col } def\n"+
    "/assign-col { guard-col } def\n"+
    "/trans-col { black } def\n"+
    "\n");

        // Each marker procedure expects x and y on the stack. vertex duplicates them with 2 copy
        // because each arc consumes a pair: one arc fills the circle and the other strokes its
        // outline.
        out.write("% Draw (filled) vertex at given position.\n"+
"/vertex { \n"+
"   2 copy\n"+
"   vertex-fill-col\n"+
"   newpath vertex-lw setlinewidth \n"+
"   /vertex-radius load 0 360 arc fill\n"+
"   vertex-ol-col\n"+
"   /vertex-radius load 0 360 arc stroke\n"+
"} def\n"+
"\n"+
"% Mark vertex as urgent.\n"+
"/urgent { \n"+
"   urgent-ol-col\n"+
"   newpath vertex-lw setlinewidth \n"+
"   /vertex-urgent-radius load 150 30 arc stroke \n"+
"} def\n"+
"\n"+
"% Mark vertex as committed.\n"+
"/commit { \n"+
"   commit-ol-col\n"+
"   newpath vertex-lw setlinewidth \n"+
"   /vertex-commit-radius load 50 310 arc stroke \n"+
"} def\n"+
"\n"+
"% Mark vertex as initial.\n"+
"/initial { \n"+
"   initial-ol-col\n"+
"   newpath vertex-lw setlinewidth \n"+
"   /vertex-init-radius load 0 360 arc stroke \n"+
"} def\n"+
"\n");
    }

    private void generateFooter() throws IOException {
        out.write("showpage\n");
    }

    /**
     * Splits the translated text at each newline and draws one line per part, 18 units apart, with
     * the first baseline 14 below the label's y. Example: y=20 and text "a\nb" gives baselines -34
     * and -52. The part after the last newline is always drawn, even if empty. The property's x
     * and y must be Integers.
     */
    private void toPostscript(Property p, String color) throws IOException {
        int line=0, idx=0;
        String str = translator.translate(p.getValue().toString());
        int x = (Integer) p.getPropertyValue("x");
        int y = (Integer) p.getPropertyValue("y");
        // Each pass finds the next newline relative to idx, and idx then moves past it.
        while (str.substring(idx).indexOf("\n") != -1) {
            int end = idx + str.substring(idx).indexOf("\n");
            toPostscriptString(x,-(y+line*18+14),str.substring(idx,end),color);
            line++;
            idx = end+1;
        }
        toPostscriptString(x,-(y+line*18+14),str.substring(idx,str.length()),color);
    }

    /**
     * Escapes parentheses, backslash and the listed control characters so the text stays a valid
     * PostScript string literal; newlines never arrive here because the caller splits on them.
     */
    private void toPostscriptString(int x, int y, String str, String color) throws IOException {
        // moveto
        out.write("   "+x+" "+y+" moveto "+color+" (");
        // output string
        for (int i=0; i<str.length(); i++) {
            switch(str.charAt(i)) {
            case '(': out.write("\\("); break;
            case ')': out.write("\\)"); break;
            case '\r': out.write("\\r"); break;
            case '\f': out.write("\\f"); break;
            case '\t': out.write("\\t"); break;
            case '\b': out.write("\\b"); break;
            case '\\': out.write("\\\\"); break;
            default:  out.write(str.charAt(i));
            }
        }
        // show name
        out.write(") show\n");
    }

    /**
     * Two points or fewer are drawn straight. For each interior corner p[i-1], the path runs
     * straight to 10 units before the corner. A curveto then uses the corner as both control
     * points and ends up to 10 units past it. Example: previous (0,0), corner (100,0), next
     * (100,8) gives lineto 90,0 and a curve ending at 100,4, since half of 8 is under 10; y values
     * are written negated.
     */
    private void toSpline(Point2D p[]) throws IOException {
        if (p.length <= 2) {
            toPolyLine(p);
            return;
        }
        out.write("newpath edge-lw setlinewidth\n");
        out.write("   trans-col\n");
        out.write("   "+p[0].getX()+" "+ -p[0].getY()+"  moveto\n");
        for (int i=2; i<p.length; i++) {
            double x0 = p[i-2].getX(), y0 = p[i-2].getY(), // previous point
                   x1 = p[i-1].getX(), y1 = p[i-1].getY(), // control point
                   x2 = p[i].getX(),   y2 = p[i].getY();   // end point
            double dx1 = x0-x1, dy1 = y0-y1, // vector (start - control)
                   dx2 = x2-x1, dy2 = y2-y1; // vector (end - control)
            double d1 = Math.sqrt(dx1*dx1+dy1*dy1), // length of start vector
                   d2 = Math.sqrt(dx2*dx2+dy2*dy2); // length of end vector
            // A zero-length next segment would divide by zero below, so that corner is drawn with
            // a plain lineto.
            if (d2 > 0.0) {
                // move start (maximal 10 pixels towards control)
                if (d1 >= 10.0) {
                    dx1 = 10.0*dx1/d1; dy1 = 10.0*dy1/d1;
                    out.write("   "+(x1+dx1)+" "+ -(y1+dy1)+" lineto\n");
                }
                // move end (maximal 10 pixels, but at most half way towards control)
                dx2 = Math.min(d2/2.0,10.0)*dx2/d2; dy2 = Math.min(d2/2.0,10.0)*dy2/d2;
                out.write("   "+x1+" "+ -y1+" "+x1+" "+ -y1+" "+(x1+dx2)+" "+ -(y1+dy2)+" curveto");
            } else {
                out.write("   "+x1+" "+ -y1+" lineto\n");
            }
        }
        // The last point is reached by a straight segment from the end of the final curve.
        out.write("   "+p[p.length-1].getX()+" "+ -p[p.length-1].getY()+"  lineto\n");
        out.write("stroke\n");
    }

    /**
     * The first point is a moveto and every later point a lineto; an empty array writes only
     * newpath, the colour and stroke.
     */
    private void toPolyLine(Point2D p[]) throws IOException {
        out.write("newpath edge-lw setlinewidth\n");
        out.write("   trans-col\n");
        for (int i=0; i<p.length; i++) {
            out.write("   "+p[i].getX()+" "+ -p[i].getY());
            if (i==0)
                out.write("   moveto\n");
            else
                out.write("   lineto\n");
        }
        out.write("stroke\n");
    }

    /**
     * Reads the element's x and y, which must be Integers, into a FloatPoint.
     */
    protected FloatPoint getPos(Element elem) {
        int x = (Integer)elem.getPropertyValue("x");
        int y = (Integer)elem.getPropertyValue("y");
        return new FloatPoint(x,y);
    }

    /**
     * Counts the nails in the edge's linked list to size the array as source, nails, then target.
     * Both ends are then pulled in by STATE_RADIUS along the first and last segments, so the line
     * starts and stops on the vertex circles rather than at their centres.
     */
    private void toPostscript(Edge edge) throws IOException {
        int size = 2; // source and target
        for (Node n = edge.getFirst(); n != null; n = n.getNext())
            size++;
        // initialize edge poly
        FloatPoint[] poly = new FloatPoint[size];

        // set source and target pos
        FloatPoint sourcePos = getPos(edge.getSource());
        poly[0] = sourcePos;
        Node n = edge.getFirst();
        int i=1;
        while (n != null) {
            poly[i++] = getPos(n);
            n = n.getNext();
        }
        FloatPoint destPos = getPos(edge.getTarget());
        poly[size-1] = destPos;

        // edge offset
        FloatPoint unit1 = poly[1].subtract(sourcePos).unitVector();
        FloatPoint shift = sourcePos.add(unit1.multiply(GraphicsElement.STATE_RADIUS));
        FloatPoint unit2 = destPos.subtract(poly[size-2]).unitVector();
        FloatPoint shift2 = destPos.subtract(unit2.multiply(GraphicsElement.STATE_RADIUS));
        poly[0] = shift;
        poly[size-1] = shift2;

        //spline
        toSpline(poly);

        // The arrowhead tip is the shortened target point. Its two wings point back along the last
        // segment, ARROW_LENGTH long and rotated by plus and minus ARROW_ANGLE, and are drawn as
        // one open polyline through the tip.
        FloatPoint v1 = unit2.multiply(GraphicsElement.ARROW_LENGTH);
        FloatPoint p1 = shift2.subtract(v1.rotate(GraphicsElement.ARROW_ANGLE));
        FloatPoint p2 = shift2.subtract(v1.rotate(-GraphicsElement.ARROW_ANGLE));

        //arrow
        FloatPoint[] poly2 = new FloatPoint[3];
        poly2[0] = p1;
        poly2[1] = shift2;
        poly2[2] = p2;
        toPolyLine(poly2);
    }

    /**
     * Uses two separate passes so that all vertices, under the bold font, are written before any
     * edge, under the roman font. Text in each group uses whichever font was set last.
     */
    public void visitTemplate(Template templ)  throws Exception {
        generateHeader(templ.getPropertyValue("name").toString());
        out.write("% Vertices.\n");
        out.write("% Font used for vertex names and invariants.\n");
        out.write("/Times-Bold findfont 14 scalefont setfont\n");
        // This anonymous visitor overrides only visitLocation, so the first pass forwards
        // locations to this writer.
        templ.accept(new AbstractVisitor() {
            public void visitLocation(Location loc) throws Exception {
                PSWriter.this.visitLocation(loc);
            }
        });
        out.write("\n");
        out.write("% Edges.\n");
        out.write("% Font used for guards, syncs and assigns.\n");
        out.write("/Times-Roman findfont 14 scalefont setfont\n");
        // The second pass forwards only edges.
        templ.accept(new AbstractVisitor() {
            public void visitEdge(Edge edge) throws Exception {
                PSWriter.this.visitEdge(edge);
            }
        });
        generateFooter();
        out.flush(); // flush output to stream
    }

    /**
     * Draws the vertex first, then its initial, committed and urgent markers on top. The name and
     * invariant properties must exist when their options are on, because toPostscript reads their
     * values.
     */
    public void visitLocation(Location loc) throws Exception {
        int x = (Integer)loc.getPropertyValue("x");
        int y = (Integer)loc.getPropertyValue("y");
        out.write(x+" "+ -y+" vertex\n");
        if (hasFlag(loc, "init"))
            out.write("   "+x+" "+ -y+" initial\n");
        if (hasFlag(loc, "committed"))
            out.write("   "+x+" "+ -y+" commit\n");
        if (hasFlag(loc, "urgent"))
            out.write("   "+x+" "+ -y+" urgent\n");
        if (Main.psOpt.StateNames)
            toPostscript(loc.getProperty("name"), "state-name-col");
        if (Main.psOpt.Invariants)
            toPostscript(loc.getProperty("invariant"), "inv-col");
    }

    /**
     * Draws the edge line and arrow, then each label that its option enables; the enabled label
     * properties must exist.
     */
    public void visitEdge(Edge edge) throws Exception {
        toPostscript(edge);
        if (Main.psOpt.Guards)
            toPostscript(edge.getProperty("guard"), "guard-col");
        if (Main.psOpt.Syncs)
            toPostscript(edge.getProperty("synchronisation"), "sync-col");
        if (Main.psOpt.Assigns)
            toPostscript(edge.getProperty("assignment"), "assign-col");
    }
}
