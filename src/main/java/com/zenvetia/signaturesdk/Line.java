package com.zenvetia.signaturesdk;

import android.graphics.Path;
import android.util.Log;

/**
 * A line segment, which is defined by two Points (in structure Point).
 * 
 */
public class Line {
	public Point p1;
	public Point p2;
	public float width;

	public Line(Point p1, Point p2, float width) {
		this.p1 = p1;
		this.p2 = p2;
		this.width = width;
	}

	public Point getCenterPoint() {
		return new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
	}

	/**
	 * Builds a closed quad joining the thicker line's cross-section at the shared endpoint to the
	 * thinner line's cross-section at its far end. When the widths are equal, line2 is treated as
	 * the thick one.
	 */
	public static Path getSmoothPath(Line line1, Line line2) {
		Path endPath = new Path();
		Line lineThick, lineThin; 
		
		if (line1.width > line2.width) {
			lineThick = line1;
			lineThin = line2;
		} else {
			lineThick = line2;
			lineThin = line1;
		}
		
		
		// find the shared point.
		Point circledPoint = findSamePoint(lineThick, lineThin);
		// Endpoints must match exactly in x and y. Lines with no common endpoint give null.
		if (circledPoint == null)
			return null;

		
		// find the non-shared point
		Point destPointOfLineThin;
		if (circledPoint.equals(lineThin.p2))
			destPointOfLineThin = lineThin.p1;
		else
			destPointOfLineThin = lineThin.p2;

		
		// main algorithm. we have to find 4 point to draw a quad.
		
		// initialize
		float radiusOfLineThick = lineThick.width / 2;
		// Half-widths are the offsets from the centre line; for example, width 10 gives 5.
		float radiusOfLineThin = lineThin.width / 2;
		
		double thetaOfLineThick = TriMath.calculateArcTangent(lineThick.p1.y - lineThick.p2.y,
												   	 lineThick.p1.x - lineThick.p2.x);
		thetaOfLineThick *= (-1);
		
		double thetaOfLineThin = TriMath.calculateArcTangent(lineThin.p1.y - lineThin.p2.y,
												  lineThin.p1.x - lineThin.p2.x);
		thetaOfLineThin *= (-1);
		
		// Due to the alogirm need: we need two steps, one is move, the other is rotation
		Point point1 = new Point(circledPoint.x,	circledPoint.y + radiusOfLineThick).rotate(thetaOfLineThick,	circledPoint);
		// point1 and point2 lie on opposite sides of the shared point, each one radius away, so
		// together they span the thick line's width.
		Point point2 = point1.mirror(circledPoint); 
		Point point3 = new Point(destPointOfLineThin.x, destPointOfLineThin.y + radiusOfLineThin).rotate(thetaOfLineThin,	destPointOfLineThin);
		Point point4 = point3.mirror(destPointOfLineThin);

		// draw & return quad.
		endPath.moveTo(point1.x, point1.y);
		endPath.lineTo(point2.x, point2.y);
		
		// need to keep the order of point.
		if(point2.distanceTo(point4) < point2.distanceTo(point3)) {
			endPath.lineTo(point4.x, point4.y);
			endPath.lineTo(point3.x, point3.y);
		} else {
			endPath.lineTo(point3.x, point3.y);
			endPath.lineTo(point4.x, point4.y);
		}
		
		endPath.close();

		// These logs run on every call, whatever any debug flag says.
		Log.d("signaturev", String.format("LineThick ( %f, %f ), ( %f, %f )",	
				lineThick.p1.x, lineThick.p1.y, 
				lineThick.p2.x, lineThick.p2.y) );
		Log.d("signaturev", String.format("LineThin  ( %f, %f ), ( %f, %f )",	
				lineThin.p1.x, lineThin.p1.y, 
				lineThin.p2.x, lineThin.p2.y) );
		Log.d("signaturev", 
				String.format("( %f, %f ), ( %f, %f ), ( %f, %f ), ( %f, %f )",
				point1.x, point1.y, 
				point2.x, point2.y, 
				point4.x, point4.y, 
				point3.x, point3.y) );
		
		return endPath;
	}

	// returns null when the two lines share no point.
	private static Point findSamePoint(Line line1, Line line2) {
		// The point returned belongs to line1, so it is the same instance as the thick line's
		// endpoint.
		if (line1.p1.equals(line2.p1))
			return line1.p1;
		else if (line1.p1.equals(line2.p2))
			return line1.p1;
		else if (line1.p2.equals(line2.p1))
			return line1.p2;
		else if (line1.p2.equals(line2.p2))
			return line1.p2;

		return null;
	}

}
