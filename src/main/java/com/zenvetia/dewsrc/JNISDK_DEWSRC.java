package com.zenvetia.dewsrc;

/**
 * Java bindings for the native dewarping library; every method here needs the library loaded by
 * the static block.
 */
public class JNISDK_DEWSRC {
	
	public static final int TWISR_MANUALLY = 1;  //   only L, R, T, B boundaries are set for all images.
	public static final int TWISR_SURFACES = 2;	 //   All image uses the same set of boundaries. 
	public static final int TWISR_AUTO = 3;		 //   Dewarping boundaries are determined by auto-clip API. 
	public static final int DISABLE = 0;
	public static final int ENABLE  = 1;
	
	static{
		// Runs at class load, and a missing library throws UnsatisfiedLinkError there.
		System.loadLibrary("dewsrc_sdk");
	}
	
	public static native void SetLongEdge(int longedge);
	public native static int HoughTrans_Color( byte[] input, int edge_length, int[] output_parmas);
	public static native int daqdewarping(byte[] byBooks, int uiWidth, int[] output_parmas, int mode, int iExtend, int iGuiInfo, byte[] output, byte[] output_info );
}
