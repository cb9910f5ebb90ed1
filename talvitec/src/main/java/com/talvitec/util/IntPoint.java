/*
 * Integer 2D point built on java.awt.Point, with arithmetic that returns new IntPoint objects and
 * leaves the receiver unchanged. Float operands are rounded back to int, except in
 * subtract(Point2D), which truncates. unparse writes the point as text, and equals matches only
 * other IntPoints with the same coordinates.
 */
package com.talvitec.util;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Writer;

public class IntPoint extends Point
{	
	public IntPoint(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public IntPoint(Point point)
	{
		this(point.x, point.y);
	}
	
	public IntPoint(Point2D point) {
		// Math.round rounds halves upward, so (1.5, -1.5) becomes (2, -1).
		this((int) Math.round(point.getX()), (int) Math.round(point.getY()));
	}

	public IntPoint copy() {
		return new IntPoint(this);
	}
	
	public IntPoint subtract(int subX, int subY)
	{
		return new IntPoint(x - subX, y - subY);
	}	
	
	public IntPoint subtract(Point2D sub)
	{
		// The cast truncates toward zero instead of rounding: x = 5 minus 2.7 gives 2.3, which
		// becomes 2.
		return new IntPoint((int)(x - sub.getX()), (int)(y - sub.getY()));
	}
	
	public IntPoint add(int addX, int addY)
	{
		return new IntPoint(x + addX, y + addY);
	}
	
	public IntPoint add(Point add)
	{
		return new IntPoint(x + add.x, y + add.y);
	}
	
	public IntPoint multiply(int mult)
	{
		return new IntPoint(x * mult, y * mult);
	}
	
	public IntPoint multiply(float mult)
	{
		return new IntPoint(Math.round(x * mult), Math.round(y * mult));
	}
	
	public IntPoint divide(float f)
	{
    // The division is done in float and then rounded: (5, 3) divided by 2 gives 2.5 and 1.5, which
    // become 3 and 2.
    return new IntPoint(Math.round(x / f), Math.round(y / f));
	}

	public float length()
	{
		double sq = x * x + y * y;
		return (float)Math.sqrt(sq);
	}	
	
	public Point2D unitVector()
	{
		float len = length();
		// Like FloatPoint.unitVector, the zero vector yields NaN components.
		return new Point2D.Float(x / len, y / len);
	}
		
  	public void unparse(Writer out) throws IOException {
  		// Writes the point in the form "(3, -4)".
  		out.write("("); out.write(String.valueOf(x)); out.write(", "); out.write(String.valueOf(y)); out.write(")");
  	}
  	
	public String toString() 
	{
		String msg = getClass().getName();
			msg += "[x=" + x;
			msg += ",y=" + y;
      msg += "]";
    return msg;
	}

  public boolean equals(Object other) { 
    // Only IntPoint instances can compare equal, so a plain Point with the same coordinates does
    // not.
    return other instanceof IntPoint && x == ((IntPoint)other).x && y == ((IntPoint)other).y; 
  }	
}
