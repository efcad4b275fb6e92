/*
 * Runs one edit on a stored photo in the background and reports the outcome to a Handler.
 * doInBackground picks the operation from the IPType given to the constructor. Most operations
 * read the JPEG bytes from the photo's color path, process them through ImageProcessingLib and
 * write the result back over that same file, then call changeImageToGrayOrBlackWhite to build the
 * gray or black-and-white copy. The shared mbSuccess flag is set on the worker thread, and
 * onPostExecute reads it to choose between the finish and fail messages.
 */
package com.zenvetia.imageprocessingsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import com.zenvetia.signking.R;
import com.zenvetia.signking.main.Define;
import com.zenvetia.signking.main.PhotoInfo;
import com.zenvetia.signking.util.CommonUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageEditTask extends AsyncTask<Long, Integer, Long>
{
	public enum IPType
	{
		LIGHT,
		CLIP,
		AUTO_CLIP,		// Clip photo automatically.
		ROTATE,
		LIGHT_AND_CLIP,
		GRAY,
		BLACK_WHITE,
		NONE
	}
	
	private IPType mIPType = IPType.LIGHT;
	private Bitmap mOutputBitmap;
	private String mFilePath;
	private Handler mMessageHandler = null;
	/**
	 * Holds the last JPEG buffer read from disk; changeImageToGrayOrBlackWhite overwrites it with
	 * a fresh read of the edited file.
	 */
	byte[] mRawImage = null;
	private boolean mbSuccess = false;
	private Context mContext = null;
	private float[] mRect;
	private int mAngle = 0;
	private PhotoInfo mPhotoInfo;	
	private boolean mNeedRecycled = false;
	/**
	 * Compared against the Define.ImageColor constants; any value other than Gray or BlackWhite
	 * skips the conversion.
	 */
	private int mColorType = 0;	// 0:Color, 1: Gray, 2: BLACK_WHITE
	

	
	/**
	 * The angle and color are copied from photoInfo here, so later changes to photoInfo do not
	 * affect this task.
	 */
	public ImageEditTask( Context context, IPType ipType, PhotoInfo photoInfo, float[] rect, Handler messageHandler, boolean needRecycled )
	{
		mPhotoInfo = photoInfo;
		mFilePath = photoInfo.colorPath;
		mIPType = ipType;
		mContext = context;
		mRect = rect;
		mMessageHandler = messageHandler;
		mAngle = mPhotoInfo.angle;
		mNeedRecycled = needRecycled;
		mColorType = photoInfo.color;
	}
	
	@Override
	protected Long doInBackground(Long... params)
	{
		Long ret = 0L;
		switch( mIPType )
		{
			case ROTATE:
				// Set before rotate() so that an angle of 0, which returns early, still reports
				// success. Otherwise the gray or black-and-white conversion inside rotate()
				// decides the result.
				mbSuccess = true;
				rotate();
				ret = 0L;
				break;
			
			case LIGHT:
				ret = light();
				break;
				
			case CLIP:
				ret = clip(mRect);
				break;
				
			case LIGHT_AND_CLIP:
				ret = autoClipAndLight(false);
				break;
				
			case AUTO_CLIP:
				ret = autoClipAndLight(true);
				break;
				
			// GRAY and BLACK_WHITE run the same call, so which conversion happens depends on
			// mColorType, not on this IPType.
			case GRAY:
				ret= changeImageToGrayOrBlackWhite(mFilePath);
				break;
				
			case BLACK_WHITE:
				ret = changeImageToGrayOrBlackWhite(mFilePath);
				break;
				
			case NONE:
			default:
				// No file is touched, yet the task still reports success.
				mbSuccess = true;
				break;
				
		}
		return ret;
	}
	
	private void rotate()
	{
		if( mAngle == 0 )
		{
			return;
		}
		
		Bitmap rawBitmap = CommonUtility.loadBitmap(mFilePath, 1);
		mOutputBitmap = ImageProcessingLib.rotateImage( rawBitmap, mAngle );
		rawBitmap.recycle();
		
		try
		{
			if( mOutputBitmap != null )
			{
				// Reset because the rotation is now in the saved pixels; a nonzero angle left here
				// would be applied again on the next edit.
				mPhotoInfo.angle = 0;
				File file = new File(mFilePath);
				OutputStream outputStream  = new FileOutputStream( file );
				// Quality 50 overwrites the source file, so each edit recompresses the JPEG again.
				mOutputBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
				outputStream.close();
				mOutputBitmap.recycle();			
				// This resets mbSuccess, so the conversion result decides what is reported.
				changeImageToGrayOrBlackWhite( mFilePath );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			mbSuccess = false;
		}
	}
	
	// INPUT: rect: clip rect, mAngle: rotate angle
	// OUTPUT: mOutputBitmap
	private long clip( float[] rect )
	{
		mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);
		
		if( mRawImage != null )
		{
			int[] outputRect = new int[rect.length];
			for ( int i = 0; i < rect.length; i++ )
			{
				// The cast truncates, so 12.9 becomes 12; outputRect keeps whatever length rect
				// has.
				outputRect[i] = (int)rect[i] ;
			}

			mOutputBitmap = ImageProcessingLib.clipImage( mRawImage, outputRect, mFilePath );
			
			if( mOutputBitmap != null )
			{
				// Rotation runs after clipping, so the clip rectangle is in the orientation of the
				// stored file.
				if( mAngle != 0 )
				{
					Bitmap rotatedBitmap = ImageProcessingLib.rotateImage( mOutputBitmap, mAngle );
					// If rotation returns null, the unrotated clip is saved and photoInfo.angle
					// keeps its value.
					if( rotatedBitmap != null )
					{
						mOutputBitmap.recycle();
						mOutputBitmap = rotatedBitmap;
						mPhotoInfo.angle = 0;
					}
				}

				try
				{
					File file = new File(mFilePath);
					OutputStream outputStream  = new FileOutputStream( file );
					mOutputBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
					outputStream.close();
					mOutputBitmap.recycle();
					mbSuccess = true;
					// The return value is ignored, but the conversion resets mbSuccess, so a
					// failed conversion still marks the whole task as failed.
					changeImageToGrayOrBlackWhite( mFilePath );
					return 0;
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
		
		// Reached when the JPEG read, the clip or the save fails.
		mbSuccess = false;		
		return 1;
	}
	
	private long light()
	{
		mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);
		
		if( mRawImage != null )
		{
			mOutputBitmap = ImageProcessingLib.lightImage(mRawImage);
			if( mOutputBitmap != null )
			{
				if( mAngle != 0 )
				{
					Bitmap rotatedBitmap = ImageProcessingLib.rotateImage( mOutputBitmap, mAngle );
					if( rotatedBitmap != null )
					{
						mOutputBitmap.recycle();
						mOutputBitmap = rotatedBitmap;
						mPhotoInfo.angle = 0;
					}
				}
				
				try
				{
					File file = new File(mFilePath);
					OutputStream outputStream  = new FileOutputStream( file );
					mOutputBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
					outputStream.close();
					mOutputBitmap.recycle();	
					mbSuccess = true;
					changeImageToGrayOrBlackWhite( mFilePath );
					return 0;
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
		mbSuccess = false;	
		return 1;
	}
	
	private long autoClipAndLight( boolean onlyClip )
	{
		mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);

		if( mRawImage != null )
		{
			int[] clipRect = new int[8];
			// Fills all 8 slots of clipRect, which is then passed unchanged to either clipImage or
			// clipAndLight.
			ImageProcessingLib.getClipRect(mRawImage, clipRect);
			
			if( onlyClip )
			{
				// Unlike clip(), nothing is compressed to mFilePath here and mAngle is not
				// applied. A null result makes recycle() throw, and the catch then falls through
				// to the failure path.
				mOutputBitmap = ImageProcessingLib.clipImage( mRawImage, clipRect, mFilePath );
				try
				{
					mOutputBitmap.recycle();
					mbSuccess = true;
					changeImageToGrayOrBlackWhite( mFilePath );
					return 0;
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
			else
			{
				// A result of 0 or more counts as success.
				if( ImageProcessingLib.clipAndLight(mRawImage, clipRect, mFilePath) >= 0 )
				{
					mbSuccess = true;
					changeImageToGrayOrBlackWhite( mFilePath );
					return 0;
				}
			}
		}
		mbSuccess = false;	
		return 1;
	}

	private long changeImageToGrayOrBlackWhite( String colorPath )
	{
		// Cleared first so that a failed conversion overrides success from an earlier step.
		mbSuccess = false;
		String filepath="";
		int color = 0;
		switch ( mColorType )
		{
			case Define.ImageColor.Gray:
				color = 1;
				filepath = mPhotoInfo.grayPath;
				break;
			case Define.ImageColor.BlackWhite:
				color = 2;
				filepath = mPhotoInfo.blackWhitePath;
				break;
			default :
				mbSuccess = true;
				return 0;
		}

		// Reads the color file that was just rewritten, so the gray or black-and-white copy
		// reflects the edit; the color file itself is left unchanged.
		mRawImage = ImageProcessingLib.getJpegBuffer(colorPath);

		if( mRawImage != null )
		{
			long ret = ImageProcessingLib.convertImageColor(mRawImage, filepath, color);
			if(ret >= 0)
			{
				mbSuccess = true;
				return 0;
			}
			else
			{
				return 1;
			}
		}
		else
		{
			return 1;
		}
	}

	protected void onPostExecute(Long result)
	{
		// Runs on the UI thread after doInBackground; with no handler the result is dropped.
		if( mMessageHandler != null )
		{
			if( mbSuccess )
			{
				mMessageHandler.sendEmptyMessage( R.id.image_processing_finish );
			}
			else
			{
				mMessageHandler.sendEmptyMessage( R.id.image_processing_fail );
			}
		}
	}
}
