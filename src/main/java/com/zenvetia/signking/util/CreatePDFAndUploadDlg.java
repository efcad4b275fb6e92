/*
 * Shows a non-cancelable progress dialog that exports the edited photos to a PDF, uploads it to
 * cloud storage, or both, then reports back through a caller's Handler. newInstance stores the
 * action and the finish Handler in static fields. The view's first layout pass calls run, which
 * starts either the PDF export or, for an upload, the cloud chain. The cloud steps pass through
 * one CloudListener by task id: create folder (5), upload file (6), look up the file (4), create a
 * share link (3), each success starting the next. Failures and the end of the chain go through
 * exit, which dismisses the dialog or defers that to closeDlg, and sends export_finish.
 */
package com.zenvetia.signking.util;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudReturnCode;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.libharupdf.ExportPDFTask;
import com.zenvetia.signking.R;
import com.zenvetia.signking.main.EditImageActivity;
import com.zenvetia.signking.main.Global;
import com.zenvetia.signking.manager.PreferenceInfoManager;

import java.io.File;
import java.util.ArrayList;

public class CreatePDFAndUploadDlg extends DialogFragment {
	public static enum ActionType { OnlyCreatePDF, OnlyUpload, BOTH, ReCreateShareLink };
	/**
	 * Holds the link from the last successful share-link step; a failed run leaves it as it was.
	 */
	public static String ShareLink;
	public static ActionType mActionType;

	private static CreatePDFAndUploadDlg mCreatePDFAndUploadDlg = null;
	private static TextView mtv_msg = null;
	private static ArrayList<File> mTempFiles = null;
	/**
	 * Set when exit could not dismiss the dialog directly, so a later closeDlg call dismisses it.
	 */
	public static boolean needCloseDlg = false;

	private static Handler mUpdatePercentageHandler = null;

	private static File mUploadFile = null;
	private static String mPDFFolder = "";
	private static Handler mHandler = null;
	
	/**
	 * success turns true only after the share link is created; uploadSuccess turns true once the
	 * upload step succeeds, even if the later link steps fail.
	 */
	public static boolean success = false;
	public static boolean uploadSuccess = false;
     private static Handler mFinishMessage = null;
	
	/** used for upload to cloud storage **/
	private CloudStorageManager mCloudStorageManager = null;
	private CloudEntry mTargetParentFolder = null;
	private CloudListener mCloudListener = null;

	private Global mGlobal = null;

	public CreatePDFAndUploadDlg() {
		super();
	}

	/**
	 * These fields are static, so they describe the most recent dialog; mActionType must be set
	 * before onCreateView because run and the export handler both read it.
	 */
	public static CreatePDFAndUploadDlg newInstance(Handler finishMessage, ActionType actionType) {
		mActionType = actionType;
          uploadSuccess = false;
		mFinishMessage = finishMessage;
		mCreatePDFAndUploadDlg = new CreatePDFAndUploadDlg();
		mCreatePDFAndUploadDlg.setCancelable(false);
		needCloseDlg = false;
		return mCreatePDFAndUploadDlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoadingDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.upload_dialog, container, false);
		mtv_msg = (TextView) view.findViewById(R.id.tv_msg);
		init(view);
		return view;
	}

	private void init(final View view) {
		// The list is static and reused; clearing it keeps the progress text naming this run's
		// file rather than one from an earlier dialog.
		if (mTempFiles == null) {
			mTempFiles = new ArrayList<File>();
		} else mTempFiles.clear();
		CommonUtility.checkSDSKDirExist();
		success = false;

		mGlobal = (Global)getActivity().getApplicationContext();
		mCloudStorageManager = mGlobal.mCloudManager;
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					// Only the export finish continues: for BOTH it starts the cloud chain, for
					// OnlyCreatePDF it closes, and any other message ends the dialog.
					case R.id.export_pdf_finish:
						switch (mActionType) {
							case BOTH:
								/* Upload */
								getUploadCloudEntry();
								break;
							case OnlyCreatePDF:
								/* close dialog */
								exit();
							default:
								break;
						}
						break;
					default:
						exit();
						break;
				}
			}
		};
		mPDFFolder = "FoneSign";

		setUpdatePercentageHandler();
		setCloudListener();

		// The listener removes itself on its first call, so run starts once, after the view has
		// been laid out.
		ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeGlobalOnLayoutListener( this );
				run();
			}
		});
	}

	private void run() {
		switch (mActionType) {
			case OnlyCreatePDF:
			case BOTH:
				savePDF();
				break;
			case OnlyUpload:
				// Reads the path saved by an earlier OnlyCreatePDF run; an empty path or a missing
				// file ends the dialog without uploading.
				String pdfPath
						= PreferenceInfoManager.getInstance(getActivity()).getPDFPath();
				if (pdfPath.length() > 0) {
					mUploadFile = new File(pdfPath);
					if (mUploadFile.exists()) {
						mTempFiles.add(mUploadFile);
						getUploadCloudEntry();
					} else exit();
				} else exit();
			default:
				break;
		}
	}

	private void savePDF() {
		// With no photos, nothing is started here.
		if (EditImageActivity.PhotoInfoList.size() > 0) {
			File pdfDirectory = new File(Global.SKSDDirPDFPath + File.separator);
			CommonUtility.deleteDirectory(pdfDirectory);
			String pdfPath = Global.SKSDDirPDFPath + File.separator
					+ CommonUtility.getCurrentTimeString("yyyy-MM-dd-HHmmss")
					+ ".pdf";
			mUploadFile = new File(pdfPath);
			// Only OnlyCreatePDF saves the path, and a later OnlyUpload run reads it back.
			if (CreatePDFAndUploadDlg.mActionType
					== CreatePDFAndUploadDlg.ActionType.OnlyCreatePDF) {
				PreferenceInfoManager.getInstance(getActivity())
						.setPDFPath(mUploadFile.getPath());
			}
			mTempFiles.add(mUploadFile);
			// mHandler receives the task's messages, so the switch in init decides what follows
			// the export.
			ExportPDFTask exportPDFTask = new ExportPDFTask(getActivity(), EditImageActivity.PhotoInfoList, mUploadFile, mHandler);
			exportPDFTask.execute(new Long[0]);
		}
	}

	/**
	 * Retries a dismissal that exit deferred; if dismiss throws IllegalArgumentException, the flag
	 * is set again so the next call retries.
	 */
	public static void closeDlg() {
		if (needCloseDlg) {
			needCloseDlg = false;
			if (mCreatePDFAndUploadDlg != null
					&& mCreatePDFAndUploadDlg.getDialog() != null) {
				if (mCreatePDFAndUploadDlg.getDialog().isShowing()) {
					try {
						mCreatePDFAndUploadDlg.dismiss();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						needCloseDlg = true;
					}
				}
			}
		}
	}

	private void exit() {
		getActivity().getWindow().clearFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          
		// Dismisses at once only when the dialog is showing and the fragment is resumed; otherwise
		// needCloseDlg defers it to closeDlg. The finish message is sent in both cases.
		if (getDialog()!=null && getDialog().isShowing() && isResumed()) {
			try {
				dismiss();
			} catch (IllegalArgumentException e) {
				needCloseDlg = true;
			}
		} else {
			needCloseDlg = true;
		}
		if (mFinishMessage != null) {
               mFinishMessage.sendEmptyMessage(R.id.export_finish);
		}
	}

	/**
	 * Creates the FoneSign folder at the root, and the reply arrives on task 5, where an existing
	 * folder counts as success. A false return means the request was not started, so the dialog
	 * ends.
	 */
	private void getUploadCloudEntry() {
		if (mCloudStorageManager==null) {
			exit();
			return;
		}

		// task id 5: create folder
		if (!mCloudStorageManager.createFolder(getActivity(),"",
				"FoneSign", 5,
				mCloudListener)) {
			exit();
		}
	}



	private void setCloudListener(){
		mCloudListener = new CloudListener() {
			public void onProgress(int taskID, long progress, long total) {
				int percentage = 0;
				// task id 6: file upload
				if (taskID == 6) {
					// Multiplies before dividing in long arithmetic, so 512 of 2048 bytes gives 25
					// rather than 0.
					percentage = (int) (100 * progress / total);
					mUpdatePercentageHandler.sendEmptyMessage(percentage);
				}
			}
			public void onReturn(int taskID, int errorCode, String message, Object result) {
				switch (taskID) {
					case 5: // create folder
						switch (errorCode){
							case CloudReturnCode.TARGET_ALREADY_EXISTS:
							case CloudReturnCode.SUCCESS:
								// The upload needs the folder entry as its parent, so only a
								// CloudEntry result continues the chain.
								if(result instanceof CloudEntry){
									mTargetParentFolder = (CloudEntry) result;
									runUploads();
								}
								break;
							default:
								exit();
								break;
						}
						break;

					case 6: // file upload
						switch (errorCode) {
							case CloudReturnCode.SUCCESS: {
								uploadSuccess = true;
								// Looks up the uploaded file by folder and file name to get an
								// entry that can be shared.
								if (!mCloudStorageManager.getFile(getActivity(),
											mPDFFolder,
										mUploadFile.getName(), 4,
										mCloudListener)) {
									showToastMsg(getString(R.string.cloud_upload_fail));
									exit();
								}
								break;
							}
							default:
								exit();
								break;
						}
						break;
					case 4: // get file
						switch (errorCode){
							case CloudReturnCode.SUCCESS:
								if(result != null){
									CloudEntry cloudEntry = (CloudEntry) result;

									if (cloudEntry.mPath == null)
										cloudEntry.mPath
												= mPDFFolder + File.separator + mUploadFile.getName();
									if (!mCloudStorageManager.createSharedLink(getActivity(),
											cloudEntry, 3,
											mCloudListener)) {
										showToastMsg(getString(R.string.cloud_upload_fail));
										exit();
									}
								}else{
									showToastMsg(getString(R.string.cloud_upload_fail));
									exit();
								}
								break;
							default:
								showToastMsg(getString(R.string.cloud_upload_fail));
								exit();
								break;
						}
						break;

					case 3: // create share link
						switch (errorCode) {
							case CloudReturnCode.SUCCESS:
								success = true;
								ShareLink = (String) result;
								showToastMsg(getString(R.string.cloud_upload_finish));
								exit();
								break;
							default:
								showToastMsg(getString(R.string.cloud_upload_fail));
								exit();
								break;
						}
						break;
				}
			}
		};

	}


	private void setUpdatePercentageHandler() {
		mUpdatePercentageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int sPercentage = msg.what;
				if (mtv_msg.getVisibility() != View.VISIBLE) {
					mtv_msg.setVisibility(View.VISIBLE);
				}
				// Shows the name of the first tracked file and the percentage on separate lines.
				String aMessage = (mTempFiles.get(0)).getName()
						+ "\n" + sPercentage + "%\n";
				mtv_msg.setText(aMessage);
			};
		};
	}


	/**
	 * Keeps the screen on during the upload; exit clears the flag again.
	 */
	private void runUploads() {
		// Keep screen on
		getActivity().getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		uploadFiles();
	}

	private void showToastMsg(String aMsg) {
		Toast t = new Toast(getActivity());
		t.setDuration(Toast.LENGTH_SHORT);
		TextView tv = new TextView(getActivity());
		tv.setText(aMsg);
		tv.setTextColor(0xFF228B22);
		tv.setBackgroundResource(R.drawable.toast_bg);
		t.setView(tv);
		t.show();
	}

	/**
	 * Uploads under the folder found in task 5 and keeps the local file name; progress and result
	 * come back on task 6.
	 */
	private void uploadFiles() {
		mCloudStorageManager.uploadFile(getActivity(), mTargetParentFolder, mUploadFile.getName(),
				mUploadFile.getAbsolutePath(), 6,
				mCloudListener);
	}
}
