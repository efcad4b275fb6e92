package com.zenvetia.signaturesdk;

import android.util.FloatMath;
import android.util.Log;

/**
 * A point with coordinates, pressure and time.
 *
 */
public class Point {
	public float x;	// the x-coordinate of the point
	public float y; // the y-coordinate of the point
	public float pressure;
	public byte dx, dy;
	public long time;
	public boolean isUp = false;
	public boolean isDown = false;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Point(float x, float y, float p, long t) {
		this.x = x;
		this.y = y;
		this.pressure = p;
		this.time = t;
	}

	// calculate the distance between two points.
	public float distanceTo(Point p) {
		float dx = this.x - p.x;
		float dy = this.y - p.y;
		float distance = FloatMath.sqrt(dx * dx + dy * dy);
		// Every call is logged at debug level.
		log("distance = " + distance);
		
		return distance;
	}

	// distance divided by the elapsed time since the start point.
	public float velocityFrom(Point start) {
		float distance = this.distanceTo(start);
		// The result is positive when this point is later than start. Equal times give Infinity,
		// or NaN if the points also coincide.
		float velocity = distance / (this.time - start.time);
		return velocity;
	}

	/** Rotate the point by radStart (rad) around centeredPoint */
	public Point rotate(double radStart, Point centeredPoint) {
		double sinA = Math.sin(radStart);
		double cosA = Math.cos(radStart);

		float dx = this.x - centeredPoint.x;
		float dy = this.y - centeredPoint.y;
		// For example, (1, 0) rotated by π/2 around (0, 0) becomes (0, -1). Pressure and time are
		// not carried over.
		float x = (float) (dx * cosA + dy * sinA + centeredPoint.x);
		float y = (float) (dx * (-1) * sinA + dy * cosA + centeredPoint.y);

		return new Point(x, y);
	}

	public Point mirror(Point centeredPoint) {
		float x, y;
		// This reflects the point through centeredPoint; for example, (3, 4) around (1, 1) gives
		// (-1, -2).
		x = 2 * centeredPoint.x - this.x;
		y = 2 * centeredPoint.y - this.y;
		return new Point(x, y);
	}
	
	public boolean equals(Object obj_p) {
		if(!(obj_p instanceof Point))
			return false;
		
		Point p = (Point)obj_p;
		// Only exact x and y are compared. Pressure, time and flags are ignored.
		if(p.x!= this.x || p.y != this.y)
			return false;
		else
			return true;
	}
	
	private void log(String s){
		Log.d("Point", s);
	}
}
