/*
 * Wraps the native PDF writer, loading its library once at class initialization and recording
 * whether the load worked instead of throwing.
 */
package com.zenvetia.libharupdf;

public class ppPDF
{
	static
	{
		boolean libLoadSuccess = false;
		try
		{
		    System.loadLibrary("ppharupdf");
			libLoadSuccess = true;
		}
		catch( UnsatisfiedLinkError e )
		{
			libLoadSuccess = false;
		}
		catch( Exception e )
		{
			libLoadSuccess = false;
		}

		mLibLoadSuccess = libLoadSuccess;
	}

	/**
	 * Declared without an initializer, so the value the static block assigned above stays.
	 */
	private static boolean mLibLoadSuccess;
	
	public boolean createPDFFile( String savePath, String[] aPath )
	{
		// Short-circuits when the library failed to load, so the native method is never called; a
		// native result of 0 means success.
		return mLibLoadSuccess && (createPDFonSignKing(savePath, aPath) == 0);
	}

	private native int createPDFonSignKing( String fileName, String[] aPath );
}
