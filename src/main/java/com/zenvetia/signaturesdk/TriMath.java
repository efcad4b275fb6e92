package com.zenvetia.signaturesdk;

public class TriMath
{
    //<editor-fold desc="Public Method">
	public static double calculateArcTangent(float y, float x)
	{
		// θ = arctan(y / x)
		// x = 0 would divide by zero, θ = 90 degrees
		if (x == 0) return Math.toRadians(90.00);
			
		// y = 0, θ = 0 degree
		if (y == 0) return Math.toRadians(0.00);
		
		// Result is in radians within -π/2 to π/2; for example y = 1, x = -1 gives -π/4.
		return Math.atan(y / x);
	}
    //</editor-fold>
}
