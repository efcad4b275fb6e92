package com.zenvetia.signking.main;

/**
 * One camera page. name is the full path without extension (Global.SKSDDirImagePath/IMG_<millis>);
 * the colour JPEG and its gray and black/white variants sit next to each other.
 */
public class PhotoInfo
{
	public final String colorPath;
	public final String grayPath;
	public final String blackWhitePath;
	public int color = 0;	// 0: Color, 1: Gray, 2: BLACK_WHITE
	public int angle = 0;	// Rotation in degrees not yet applied to colorPath
	public boolean hasLight = false;

	public PhotoInfo( String name )
	{
		colorPath = name + ".jpg";
		grayPath = name + "_gray.jpg";
		blackWhitePath = name + "_bw.jpg";
	}
}
