package com.zenvetia.imageprocessingsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photo edits for the document camera. A quad is four corners as x,y pairs in image pixels:
 * left-top, right-top, right-bottom, left-bottom (the CornerView order).
 */
public class ImageProcessingLib
{
	public static byte[] getJpegBuffer( String path )
	{
		try
		{
			File file = new File( path );
			byte[] buffer = new byte[(int)file.length()];
			DataInputStream in = new DataInputStream( new FileInputStream( file ) );
			in.readFully( buffer );
			in.close();
			return buffer;
		}
		catch( IOException e )
		{
			return null;
		}
	}

	// Always a new bitmap; the source stays untouched.
	public static Bitmap rotateImage( Bitmap src, int degrees )
	{
		if( degrees % 360 == 0 )
			return src.copy( Bitmap.Config.ARGB_8888, true );
		Matrix matrix = new Matrix();
		matrix.postRotate( degrees );
		return Bitmap.createBitmap( src, 0, 0, src.getWidth(), src.getHeight(), matrix, true );
	}

	// The quad warped to a rectangle, also saved to path. Null on failure.
	public static Bitmap clipImage( byte[] jpeg, int[] quad, String path )
	{
		Bitmap src = BitmapFactory.decodeByteArray( jpeg, 0, jpeg.length );
		if( src == null )
			return null;
		Bitmap out = warp( src, quad );
		src.recycle();
		if( out != null && !save( out, path ) )
		{
			out.recycle();
			out = null;
		}
		return out;
	}

	public static Bitmap lightImage( byte[] jpeg )
	{
		Bitmap src = BitmapFactory.decodeByteArray( jpeg, 0, jpeg.length );
		if( src == null )
			return null;
		Bitmap out = light( src );
		src.recycle();
		return out;
	}

	// Fills quad with the corners of the bright page on a darker background, or of the whole image.
	public static void getClipRect( byte[] jpeg, int[] quad )
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray( jpeg, 0, jpeg.length, options );
		int w = options.outWidth, h = options.outHeight;
		int[] whole = { 0, 0, w, 0, w, h, 0, h };
		System.arraycopy( whole, 0, quad, 0, 8 );

		// Page finding works on a copy of at most 512 pixels a side.
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while( Math.max( w, h ) / options.inSampleSize > 512 )
			options.inSampleSize *= 2;
		Bitmap small = BitmapFactory.decodeByteArray( jpeg, 0, jpeg.length, options );
		if( small == null )
			return;
		int sw = small.getWidth();
		float scale = (float)w / sw;
		int[] lum = luminance( small );
		small.recycle();

		int threshold = otsu( lum ), count = 0;
		int[] best = { Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		int[] corner = new int[8];
		for( int i = 0; i < lum.length; i++ )
		{
			if( lum[i] <= threshold )
				continue;
			count++;
			int x = i % sw, y = i / sw;
			int[] score = { -x - y, x - y, x + y, y - x };
			for( int j = 0; j < 4; j++ )
			{
				if( score[j] > best[j] )
				{
					best[j] = score[j];
					corner[2 * j] = x;
					corner[2 * j + 1] = y;
				}
			}
		}
		// A bright region under a tenth of the picture is not taken for a page.
		if( count * 10 < lum.length )
			return;
		for( int i = 0; i < 8; i++ )
			quad[i] = (int)( ( corner[i] + 0.5f ) * scale );
	}

	// Clips, lightens and saves to path. 0 on success, -1 on failure.
	public static int clipAndLight( byte[] jpeg, int[] quad, String path )
	{
		Bitmap src = BitmapFactory.decodeByteArray( jpeg, 0, jpeg.length );
		if( src == null )
			return -1;
		Bitmap clipped = warp( src, quad );
		src.recycle();
		if( clipped == null )
			return -1;
		Bitmap out = light( clipped );
		clipped.recycle();
		return saveAndRecycle( out, path );
	}

	// color 1 writes gray, 2 black and white (Otsu threshold), else the colours unchanged.
	// 0 on success, -1 on failure.
	public static int convertImageColor( byte[] jpeg, String outPath, int color )
	{
		Bitmap src = BitmapFactory.decodeByteArray( jpeg, 0, jpeg.length );
		if( src == null )
			return -1;
		Bitmap out;
		if( color == 2 )
		{
			int[] pixels = luminance( src );
			int threshold = otsu( pixels );
			for( int i = 0; i < pixels.length; i++ )
				pixels[i] = pixels[i] > threshold ? Color.WHITE : Color.BLACK;
			out = Bitmap.createBitmap( pixels, src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888 );
		}
		else
		{
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation( color == 1 ? 0 : 1 );
			out = filter( src, colorMatrix );
		}
		src.recycle();
		return saveAndRecycle( out, outPath );
	}

	private static Bitmap warp( Bitmap src, int[] quad )
	{
		// A turned editor view hands its left-top corner over as another corner of the file:
		// the quad is started at the corner nearest the file's origin, keeping its direction.
		int k = 0;
		for( int i = 1; i < 4; i++ )
			if( quad[2 * i] + quad[2 * i + 1] < quad[2 * k] + quad[2 * k + 1] )
				k = i;
		int[] q = new int[8];
		for( int i = 0; i < 8; i++ )
			q[i] = quad[( 2 * k + i ) % 8];
		int w = (int)Math.max( Math.hypot( q[2] - q[0], q[3] - q[1] ), Math.hypot( q[4] - q[6], q[5] - q[7] ) );
		int h = (int)Math.max( Math.hypot( q[6] - q[0], q[7] - q[1] ), Math.hypot( q[4] - q[2], q[5] - q[3] ) );
		float[] from = new float[8];
		for( int i = 0; i < 8; i++ )
			from[i] = q[i];
		Matrix matrix = new Matrix();
		if( w < 1 || h < 1 || !matrix.setPolyToPoly( from, 0, new float[] { 0, 0, w, 0, w, h, 0, h }, 0, 4 ) )
			return null;
		Bitmap out = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		new Canvas( out ).drawBitmap( src, matrix, new Paint( Paint.FILTER_BITMAP_FLAG ) );
		return out;
	}

	// Contrast 1.5 around level 64: paper gets lighter, dark ink stays dark.
	private static Bitmap light( Bitmap src )
	{
		return filter( src, new ColorMatrix( new float[] { 1.5f, 0, 0, 0, -32, 0, 1.5f, 0, 0, -32, 0, 0, 1.5f, 0, -32, 0, 0, 0, 1, 0 } ) );
	}

	private static Bitmap filter( Bitmap src, ColorMatrix colorMatrix )
	{
		Bitmap out = Bitmap.createBitmap( src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888 );
		Paint paint = new Paint();
		paint.setColorFilter( new ColorMatrixColorFilter( colorMatrix ) );
		new Canvas( out ).drawBitmap( src, 0, 0, paint );
		return out;
	}

	private static int[] luminance( Bitmap bitmap )
	{
		int[] p = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels( p, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight() );
		for( int i = 0; i < p.length; i++ )
			p[i] = ( 299 * ( p[i] >> 16 & 0xFF ) + 587 * ( p[i] >> 8 & 0xFF ) + 114 * ( p[i] & 0xFF ) ) / 1000;
		return p;
	}

	// Otsu's threshold: levels above it are the bright class.
	private static int otsu( int[] lum )
	{
		int[] hist = new int[256];
		long sum = 0, sumLow = 0;
		for( int v : lum )
		{
			hist[v]++;
			sum += v;
		}
		int low = 0, threshold = 0;
		double best = -1;
		for( int i = 0; i < 256; i++ )
		{
			low += hist[i];
			sumLow += (long)i * hist[i];
			int high = lum.length - low;
			if( low == 0 )
				continue;
			if( high == 0 )
				break;
			double d = (double)sumLow / low - (double)( sum - sumLow ) / high;
			double v = (double)low * high * d * d;
			if( v > best )
			{
				best = v;
				threshold = i;
			}
		}
		return threshold;
	}

	private static int saveAndRecycle( Bitmap bitmap, String path )
	{
		boolean ok = save( bitmap, path );
		bitmap.recycle();
		return ok ? 0 : -1;
	}

	private static boolean save( Bitmap bitmap, String path )
	{
		try
		{
			FileOutputStream out = new FileOutputStream( path );
			boolean ok = bitmap.compress( Bitmap.CompressFormat.JPEG, 90, out );
			out.close();
			return ok;
		}
		catch( IOException e )
		{
			return false;
		}
	}
}
