/*
 * Exports a list of photos to one PDF file in the background. For each photo it picks the image
 * path that matches its color setting, in list order. It hands that array to ppPDF. If a handler
 * is set, a successful export is first registered with the media scanner and then reported with
 * the finish message; a failure sends the fail message.
 */
package com.zenvetia.libharupdf;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Handler;

import com.zenvetia.signking.R;
import com.zenvetia.signking.main.Define;
import com.zenvetia.signking.main.PhotoInfo;

import java.io.File;
import java.util.ArrayList;

public class ExportPDFTask extends AsyncTask<Long, Integer, Long> {
	
	private Handler mMessageHandler = null;
	private File mPDFFile = null;
	private ArrayList<String> mPaths = null;
	private ArrayList<PhotoInfo> mPhotoInfoList = null;
	private boolean mbSuccess = false;
	private Context mContext = null;
	
	public ExportPDFTask( Context context, ArrayList<PhotoInfo> photoInfoList, File pdfFile, Handler messageHandler )
	{
		mContext = context;
		mPhotoInfoList = photoInfoList;
		mPDFFile = pdfFile;
		mMessageHandler = messageHandler;
	}
	
	@Override
	protected Long doInBackground(Long... urls)
	{
		int iPageCount = mPhotoInfoList.size();
		String[] aImagePath = new String[iPageCount];

		PhotoInfo photoInfo;
		for( int i = 0; i < iPageCount; i++ )
		{
			photoInfo = mPhotoInfoList.get(i);
			// Example: colors [Gray, Color] give [grayPath, colorPath]. Any value other than Gray
			// or BlackWhite falls back to colorPath.
			switch ( photoInfo.color )
			{
				case Define.ImageColor.Gray:
					aImagePath[i] = mPhotoInfoList.get(i).grayPath;
					break;
				case Define.ImageColor.BlackWhite:
					aImagePath[i] = mPhotoInfoList.get(i).blackWhitePath;
					break;
				default :
					aImagePath[i] = mPhotoInfoList.get(i).colorPath;
					break;
			}
		}

		ppPDF pdfLib = new ppPDF() ;
		// mbSuccess carries the only outcome; the returned 0 is the same whether or not the export
		// worked.
		mbSuccess = pdfLib.createPDFFile(mPDFFile.getAbsolutePath(), aImagePath);
		return 0L;
	}
	
	protected void onPostExecute(Long result)
	{
		if( mMessageHandler != null )
		{
			if( mbSuccess )
			{
				// The scan happens only on success and only when a handler is present.
				scanFile();
				mMessageHandler.sendEmptyMessage( R.id.export_pdf_finish );
			}
			else
			{
				mMessageHandler.sendEmptyMessage( R.id.export_pdf_fail );
			}
		}
	}
	
	private void scanFile(  )
	{
		String [] toBeScanStrings = new String [] { mPDFFile.toString() };
		// Null MIME types and a null callback, so nothing is told when the scan completes.
		MediaScannerConnection.scanFile(mContext, toBeScanStrings, null, null);
	}
}
