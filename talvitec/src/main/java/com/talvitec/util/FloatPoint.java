/*
 * Float 2D point with vector arithmetic, where each operation returns a new FloatPoint and leaves
 * the receiver unchanged.
 */
package com.talvitec.util;

import java.awt.geom.Point2D;

public class FloatPoint extends Point2D.Float
{	
	public FloatPoint(float x, float y)
	{
		super(x, y);
	}
	
	public FloatPoint(Point2D point)
	{
		// The double coordinates of any Point2D are narrowed to float here.
		super((float)point.getX(), (float)point.getY());
	}
	
	public FloatPoint subtract(float subX, float subY)
	{
		return new FloatPoint(x - subX, y - subY);
	}	
	
	public FloatPoint subtract(FloatPoint sub)
	{
		return new FloatPoint(x - sub.x, y - sub.y);
	}	
	
	public FloatPoint add(int addX, int addY)
	{
		return new FloatPoint(x + addX, y + addY);
	}
	
	public FloatPoint add(FloatPoint add)
	{
		return new FloatPoint(x + add.x, y + add.y);
	}
	
	public FloatPoint multiply(float mult)
	{
		return new FloatPoint(x * mult, y * mult);
	}
	
	public IntPoint getIntPoint()
	{
		// Each coordinate is rounded to the nearest int, so (1.5, -1.5) becomes (2, -1).
		return new IntPoint(Math.round(x),Math.round(y));		
	}
	
	public float length()
	{
		double sq = x * x + y * y;
		return (float)Math.sqrt(sq);
	}	
	
	public FloatPoint unitVector()
	{
		float len = length();
		// For the zero vector the length is 0, so both components come out NaN.
		return new FloatPoint(x / len, y / len);
	}
	
	public FloatPoint rotate(double radAngle)
	{
		float len = length();
		// The current angle comes from atan2 and is shifted by radAngle, then the point is rebuilt
		// from the unchanged length; rotating (1, 0) by pi/2 gives about (0, 1).
		double newAngle = Math.atan2(y, x) + radAngle;
		return new FloatPoint((len *(float)Math.cos(newAngle)), len *(float)Math.sin(newAngle));
	}	
	
	public String toString() 
	{
		String msg = getClass().getName();
			msg += "[x=" + x;
			msg += ",y=" + y;
      msg += "]";
    return msg;
	}
}
