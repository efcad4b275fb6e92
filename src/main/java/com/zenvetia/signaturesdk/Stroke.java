/*
 * Holds an ordered list of Points plus an isUp flag; the list constructor copies each given point
 * into its own new list.
 */
package com.zenvetia.signaturesdk;

import java.util.ArrayList;

public class Stroke
{
	public boolean isUp = false;
	public ArrayList<Point> mPoints = new ArrayList<Point>();
	
	public Stroke()
	{
		
	}
	
	public Stroke(ArrayList<Point> points)
	{
		for (Point p: points)
			mPoints.add(p);
	}
	
	public void add(Point point)
	{
		if (mPoints != null)
			mPoints.add(point);
	}
	
	public void remove(Point point)
	{
		if (mPoints != null)
			mPoints.remove(point);
	}
}
