/*
 * Holds stroke-width tuning values and passes them, together with touch coordinates, to native
 * code.
 */
package com.zenvetia.signaturesdk;

import android.util.Log;

import java.util.ArrayList;

public class SignatureLibrary {

	/**
	 * These defaults are passed to initialized by setMaxWidth.
	 */
	public float mVelocityFilterWeight = .3f;
	public float mLastVelocity = 0.2f;	
	public float mLastWidth = 10.0f;   
    public float mMinWidth = 2.0f;
    public float mMaxWidth = 25.0f;

    /**
     * Records whether the native library loaded, so callers can check it before calling native
     * methods.
     */
    public static boolean mLibLoadSuccess = false;
    
	static {
		// A load failure is caught and logged, which leaves the flag false.
		try {
			System.loadLibrary("signaturesdk");
			mLibLoadSuccess = true;
				
		} catch (UnsatisfiedLinkError e) {
			mLibLoadSuccess = false;
			Log.d("SignatureLibrary", e.getMessage());
		} catch(Exception e){
			Log.d("SignatureLibrary", e.getMessage());
			mLibLoadSuccess = false;
		}
	}

	public SignatureLibrary() {
	}

	public void setMaxWidth(float maxWidth) {
		// The starting width is half the maximum, so 30 gives 15; the fields themselves are not
		// changed.
		initialized(mVelocityFilterWeight, mLastVelocity, maxWidth / 2, mMinWidth,
				maxWidth);
	}
	
	private native void test();
	
	public native void initialized(float VelocityFilterWeight, float LastVelocity,
			float width, float minWidth, float maxWidth);

	public native void uninitialized();

	public native void initializePPSDH(int version);
	
	public native void setStrokeWidth(int width);

	public native void touchBegin(float x, float y);

	public native void touchMove(float x, float y);

	public native void touchEnd(float x, float y);

	public native void getDrawStrokes(ArrayList<SDHStroke> array);

	public native void getDrawPoints(short[] point_x, short[] point_y,
			short[] pressure, ArrayList<BPoint> array);
}
